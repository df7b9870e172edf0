/*
 * Drives the game through the emulator from the title into the quit menu (page 4 of OptionMenu),
 * picks its second item and waits for the title again. It then quits the emulator and checks by
 * reflection that the MIDlet set its exitRequested flag and that the emulator log records
 * notifyDestroyed.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit: the title's left soft key asks; NO returns to the title, YES ends the MIDlet. */
public class QuitTest {
    @Test
    public void quitAsksThenEndsTheMidlet() throws Exception {
        Emulator.start();
        Emulator.toTitle();
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the quit menu", () -> Emulator.state() == 13);
        assertEquals(4, Emulator.getInt("OptionMenu", "currentPage"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the title", () -> Emulator.state() == 3);
        // The MIDlet object is read before quitting, because once a MIDlet ends the bridge's
        // access points at a different object, as SetupTest waits for.
        Object game = MIDletBridge.getMIDletAccess().midlet;
        Emulator.quit();
        java.lang.reflect.Field exit = game.getClass().getDeclaredField("exitRequested");
        exit.setAccessible(true);
        // getBoolean(null) reads exitRequested as a static field; on an instance field this call
        // would throw.
        assertTrue(exit.getBoolean(null));
        assertTrue(Emulator.log.contains("notifyDestroyed"));
    }
}
