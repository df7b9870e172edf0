/*
 * Runs the game in the emulator and changes the setup's controls row to type A. It then opens the
 * controls page from the main menu and checks that page's title and its accelerate label. Last, it
 * starts a race and checks that holding key 3 alone takes the player's car from rest to a speed
 * above 300.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The setup's controls row picks the keys that drive the race and the controls page's labels. */
public class ControlsTest {
    @Test
    public void controlTypeAChangesTheKeysAndTheirPage() throws Exception {
        Emulator.startFast(10);
        Emulator.toTitle();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the setup", () -> Emulator.state() == 4);
        // Row 3 of the setup is the controls row. Two LEFT presses step it away from the default,
        // which the menu test shows is type C. The left soft key then leaves the setup for the
        // title, state 3.
        SetupTest.toRow(3);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the title", () -> Emulator.state() == 3);

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the menu", () -> Emulator.state() == 7);
        MenuTest.choose(2);
        Emulator.waitFor("the controls page", () -> Emulator.state() == 9);
        // Page 2 of PagedText is the controls page, and its title now names type A.
        assertEquals("CONTROLS - TYPE A", ((String[]) Emulator.get("PagedText", "titles"))[2]);
        String[] lines = ((String[][]) Emulator.get("PagedText", "pages"))[2];
        assertEquals("ACCEL     9", lines[1]);
        MenuTest.back(7);
        MenuTest.back(3);

        Emulator.toRace();
        // Race state 2 is the start signal. After 30 frames in it with no key held, the car must
        // still have speed 0.
        Emulator.waitFor("the start", () -> Emulator.getInt("RaceStateMachine", "state") == 2);
        Emulator.frames(30);
        Object player = Emulator.get("Player2", "main");
        assertEquals(0, Emulator.fieldInt(player, "speed"));
        // Under type A, holding key 3 alone must drive the speed above 300 within five seconds.
        Emulator.keyDown('3');
        Emulator.waitFor("the car to move", 5000, () -> Emulator.fieldInt(player, "speed") > 300);
        Emulator.keyUp('3');
    }
}
