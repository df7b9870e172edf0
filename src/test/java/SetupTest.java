import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Game setup: six rows, values within bounds, the locked cars, back, help and the trial page. */
public class SetupTest {
    static Object menu() {
        return Emulator.get("Screen", "settingsMenu");
    }

    static int row() {
        return Emulator.fieldInt(menu(), "row");
    }

    static int value(int row) {
        return ((int[]) Emulator.field(menu(), "values"))[row];
    }

    static void toRow(int row) throws Exception {
        while (row() != row) {
            Emulator.press(Emulator.DOWN);
        }
    }

    @Test
    public void setupRowsBackHelpAndTrialPage() throws Exception {
        Emulator.start();
        Emulator.toTitle();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the menu", () -> Emulator.state() == 7);
        MenuTest.choose(1);
        Emulator.waitFor("the setup", () -> Emulator.state() == 4);
        Emulator.paint();
        Emulator.press(Emulator.UP);
        assertEquals(5, row());
        Emulator.press(Emulator.DOWN);
        assertEquals(0, row());

        // Any car but the first is locked: its popup shows until the next up, down or FIRE.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, value(0));
        Emulator.paint();
        Emulator.press(Emulator.DOWN);
        assertEquals(0, value(0));
        assertEquals(0, row());

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, value(1));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, value(1));

        toRow(2);
        Emulator.press(Emulator.RIGHT);
        String[][] choices = (String[][]) Emulator.get("OptionMenu2", "courseInfo");
        assertArrayEquals(new String[] { "NORMAL COURSE", "RACE 3 LAPS", "TOP SPEED 200KM/H" }, choices[value(2)]);
        Emulator.paint();
        Emulator.press(Emulator.LEFT);

        toRow(3);
        Emulator.press(Emulator.LEFT);
        assertEquals(1, value(3));
        Emulator.paint();

        // The sound row switches the sound at once.
        toRow(4);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("GameConfig", "sound"));
        assertFalse((Boolean) Emulator.field(Emulator.get("Screen", "sequencer"), "enabled"));

        // Back saves and returns to the title.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the title", () -> Emulator.state() == 3);
        assertEquals(1, Emulator.getInt("GameConfig", "controls"));

        // FIRE on the title opens the setup again, even tapped between two frames; its right key
        // shows help.
        Emulator.keyDown(Emulator.FIRE);
        Emulator.keyUp(Emulator.FIRE);
        Emulator.waitFor("the setup", () -> Emulator.state() == 4);
        assertEquals(1, value(3));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the help page", () -> Emulator.state() == 10);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the setup", () -> Emulator.state() == 4);

        // FIRE saves and shows the trial start page, whose left key ends the MIDlet.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the trial start page", () -> Emulator.state() == 15);
        assertEquals(3, Emulator.getInt("PagedText", "currentPage"));
        Emulator.paint();
        Object game = MIDletBridge.getMIDletAccess().midlet;
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletAccess().midlet != game);
    }
}
