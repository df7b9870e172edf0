/*
 * Stand-in for MMAPI's VolumeControl (MicroEmulator's own MMAPI gives none): sets a player's
 * volume, 0 to 100.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {
    int setLevel(int level);
}
