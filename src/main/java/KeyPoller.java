/*
 * Turns the GameCanvas key state into the game's own key bits and ORs in any bits waiting in
 * pending. poll is the read; clear and flush both empty pending.
 */
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

class KeyPoller {

    Vector commands = new Vector(4);
    GameCanvas canvas;
    int pending;

    public KeyPoller(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // Maps the canvas key states to the game's own key bits.
    private int mapKeys() {
        int mapped = 0;
        int keyStates = canvas.getKeyStates();

        if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
            mapped |= 0x8000;
        }
        if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
            mapped |= 0x10000;
        }
        if ((keyStates & GameCanvas.GAME_A_PRESSED) != 0) {
            mapped |= 0x80;
        }
        if ((keyStates & GameCanvas.GAME_B_PRESSED) != 0) {
            mapped |= 0x200;
        }
        if ((keyStates & GameCanvas.GAME_C_PRESSED) != 0) {
            mapped |= 0x400;
        }
        if ((keyStates & GameCanvas.GAME_D_PRESSED) != 0) {
            mapped |= 0x800;
        }
        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
            mapped |= 0x2000;
        }
        if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
            mapped |= 0x4000;
        }
        if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
            mapped |= 0x1000;
        }
        return mapped;
    }

    public void flush() {
        // GameCanvas latches presses until getKeyStates is read, so this call discards presses
        // made before the flush.
        canvas.getKeyStates();
        pending = 0;
    }

    public void clear() {
        pending = 0;
    }

    public int poll() {
        // The bit values match the menu masks, such as 0x1000 for up and 0x10000 for fire in
        // OptionMenu2.
        return mapKeys() | pending;
    }
}
