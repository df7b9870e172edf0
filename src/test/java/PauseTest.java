/*
 * Runs a race in the emulator and opens the pause box in two ways: with the left soft key, and
 * with the platform's hideNotify. It checks that the race music stops while paused and the race
 * timer stays still. It also checks that CONTINUE resumes the race. Through OPTIONS it opens the
 * help, controls and third options page at their PagedText pages, and sends the purchase request.
 * Backing out of the options returns to the race with the box still open and OPTIONS selected.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Pause: the left soft key or a hidden canvas pauses; resume, or the options and their pages. */
public class PauseTest {
    /**
     * Reads Screen's pauseOpen flag; it serves as a waitFor condition.
     */
    static boolean paused() {
        return (Boolean) Emulator.get("Screen", "pauseOpen");
    }

    static void pause() throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the pause box", PauseTest::paused);
    }

    static void option(int entry, int state) throws Exception {
        MenuTest.choose(entry);
        Emulator.waitFor("state " + state, () -> Emulator.state() == state);
    }

    @Test
    public void pauseResumesOrOpensTheOptions() throws Exception {
        Emulator.startFast(10);
        Emulator.toTitle();
        Emulator.toRace();
        // Sound 17 is the race music and must be playing once the start signal is reached. Pausing
        // must stop it, and CONTINUE must start it again.
        Emulator.waitFor("the race music", () -> Emulator.getInt("RaceStateMachine", "state") == 2 && SoundTest.playing(17));
        pause();
        assertFalse(SoundTest.playing(17));
        // The box offers two entries, and its third line is null.
        assertArrayEquals(new String[] { "CONTINUE", "OPTIONS", null }, (String[]) Emulator.get("Screen", "menuLines"));
        // The race machine's timer is noted before moving through the box and painting. It must be
        // unchanged afterwards, which shows the race is frozen while the box is open.
        int timer = Emulator.getInt("RaceStateMachine", "stateTimer");
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt("Screen", "menuSelection"));
        Emulator.press(Emulator.DOWN);
        assertEquals(0, Emulator.getInt("Screen", "menuSelection"));
        Emulator.paint();
        assertEquals(timer, Emulator.getInt("RaceStateMachine", "stateTimer"));
        Emulator.press(Emulator.FIRE);
        assertFalse(paused());
        Emulator.waitFor("the music again", () -> SoundTest.playing(17));

        // The platform hiding the canvas pauses the race too.
        Method hide = Emulator.type("Screen").getDeclaredMethod("hideNotify");
        // hideNotify is the platform's callback for the canvas leaving the screen. Calling it by
        // reflection must open the box just as the left soft key does.
        hide.setAccessible(true);
        hide.invoke(Emulator.get("Screen", "instance"));
        Emulator.waitFor("the pause box", PauseTest::paused);

        // From CONTINUE, DOWN then FIRE picks OPTIONS, which is state 8.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the options", () -> Emulator.state() == 8);
        // Options entries 2 and 1 both open state 11. Entry 2 shows page 0, the help, and entry 1
        // shows page 2, the controls.
        option(2, 11);
        assertEquals(0, Emulator.getInt("PagedText", "currentPage"));
        MenuTest.back(8);
        option(1, 11);
        assertEquals(2, Emulator.getInt("PagedText", "currentPage"));
        MenuTest.back(8);
        // Entry 0 sends the purchase request, as the main menu's first entry does. Backing out
        // then reaches state 5, the race, still paused with OPTIONS selected.
        MenuTest.choose(0);
        Emulator.waitFor("the purchase request", () -> Emulator.log.toString().contains("http://localhost/buy"));
        MenuTest.back(5);
        assertTrue(paused());
        assertEquals(1, Emulator.getInt("Screen", "menuSelection"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the options", () -> Emulator.state() == 8);
        // Entry 3 also opens state 11, at page 5.
        option(3, 16);
        assertEquals(5, Emulator.getInt("PagedText", "currentPage"));
    }
}
