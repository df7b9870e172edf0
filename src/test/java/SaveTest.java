/*
 * Changes four setup values in a first run, and writes a best lap, a ranking time and the cleared
 * flags straight into GameConfig by reflection. It then leaves the setup with the left soft key,
 * quits, and restarts the MIDlet. The second run must read every one of those values back. This
 * relies on the game storing the values written by reflection together with the settings.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Save: the settings, records and cleared flags come back when the MIDlet is started again. */
public class SaveTest {
    @Test
    public void settingsRecordsAndFlagsSurviveARestart() throws Exception {
        Emulator.start();
        Emulator.toTitle();
        ((int[]) Emulator.get("GameConfig", "bestLaps"))[0] = 12345;
        ((int[]) Emulator.get("GameConfig", "rankingTimes"))[0] = 22222;
        Emulator.set("GameConfig", "clearedFlags", 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the setup", () -> Emulator.state() == 4);
        // Right on rows 1, 2 and 5 and left on row 3 leave transmission, course, vibration and
        // controls all at 1, the values asserted after the restart.
        SetupTest.toRow(1);
        Emulator.press(Emulator.RIGHT);
        SetupTest.toRow(2);
        Emulator.press(Emulator.RIGHT);
        SetupTest.toRow(3);
        Emulator.press(Emulator.LEFT);
        SetupTest.toRow(5);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the title", () -> Emulator.state() == 3);
        Object game = MIDletBridge.getMIDletAccess().midlet;
        Emulator.quit();

        Emulator.restart();
        // The restart must build a new MIDlet object rather than resume the old one.
        assertNotSame(game, MIDletBridge.getMIDletAccess().midlet);
        Emulator.toTitle();
        assertEquals(1, Emulator.getInt("GameConfig", "transmission"));
        assertEquals(1, Emulator.getInt("GameConfig", "course"));
        assertEquals(1, Emulator.getInt("GameConfig", "controls"));
        assertEquals(1, Emulator.getInt("GameConfig", "vibration"));
        assertEquals(1, Emulator.getInt("GameConfig", "clearedFlags"));
        assertEquals(12345, ((int[]) Emulator.get("GameConfig", "bestLaps"))[0]);
        assertEquals(22222, ((int[]) Emulator.get("GameConfig", "rankingTimes"))[0]);
    }
}
