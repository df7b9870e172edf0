/*
 * Stand-in for MMAPI's Control (MicroEmulator's own MMAPI gives no VolumeControl): the type the
 * game asks a Player for.
 */
package javax.microedition.media;

public interface Control {
}
