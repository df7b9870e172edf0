/*
 * Stand-in for MMAPI's MediaException (MicroEmulator's own MMAPI gives no VolumeControl, so the
 * whole package the game uses is replaced).
 */
package javax.microedition.media;

public class MediaException extends Exception {
    public MediaException(String reason) {
        super(reason);
    }
}
