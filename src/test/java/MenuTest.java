/*
 * Drives the main menu in the running game. It checks that selection wraps at both ends and that
 * the first entry's purchase request leaves the menu open. It then visits the help, about,
 * controls and records entries, checking the PagedText page or the records texts that each one
 * opens, and returns with the left soft key. A separate unit test calls PagedText.wrapPages
 * directly on one word too wide for the page. The helpers choose and back are shared with the
 * controls and pause tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu: help, about, controls and records, each left with the back key; the pages' wrapping. */
public class MenuTest {
    /**
     * Presses DOWN until OptionMenu's selection equals entry, then presses FIRE. The loop has no
     * limit on the number of presses.
     */
    static void choose(int entry) throws Exception {
        while (Emulator.getInt("OptionMenu", "selection") != entry) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /**
     * Leaves the current page with the left soft key, then waits until the game state equals
     * state, for example 7 for the menu or 3 for the title.
     */
    static void back(int state) throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("state " + state, () -> Emulator.state() == state);
    }

    @Test
    public void menuPagesShowAndScroll() throws Exception {
        Emulator.start();
        Emulator.toTitle();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the menu", () -> Emulator.state() == 7);
        // UP from entry 0 wraps to entry 5, and DOWN from 5 wraps to 0, so the menu has six
        // entries.
        Emulator.press(Emulator.UP);
        assertEquals(5, Emulator.getInt("OptionMenu", "selection"));
        Emulator.press(Emulator.DOWN);
        assertEquals(0, Emulator.getInt("OptionMenu", "selection"));
        Emulator.paint();

        // The first entry hands the purchase address to the phone; the answer is no, so the menu stays.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the purchase request", () -> Emulator.log.toString().contains("http://localhost/buy"));
        assertEquals(7, Emulator.state());

        choose(3);
        Emulator.waitFor("the help page", () -> Emulator.state() == 9);
        // Help opens at page 0. DOWN scrolls within that page instead of turning to another.
        assertEquals(0, Emulator.getInt("PagedText", "currentPage"));
        Emulator.press(Emulator.DOWN);
        assertTrue(Emulator.getInt("PagedText", "scrollOffset") > 0);
        back(7);

        choose(4);
        Emulator.waitFor("the about page", () -> Emulator.state() == 9);
        // About is page 1. Its rows keep the %C% prefix in the stored text.
        String[] about = ((String[][]) Emulator.get("PagedText", "pages"))[1];
        assertEquals("%C%COASTLINE CIRCUIT", about[3]);
        assertEquals("%C%COASTLINE GAMES", about[4]);
        assertEquals("%C%VERSION 1.0.0", about[5]);
        Emulator.paint();
        back(7);

        choose(2);
        Emulator.waitFor("the controls page", () -> Emulator.state() == 9);
        // Controls is page 2, and with the default control type its title reads TYPE C.
        assertEquals(2, Emulator.getInt("PagedText", "currentPage"));
        assertEquals("CONTROLS - TYPE C", ((String[]) Emulator.get("PagedText", "titles"))[2]);
        back(7);

        choose(5);
        Emulator.waitFor("the records", () -> Emulator.state() == 14);
        assertEquals("RECORDS", Emulator.get("Localizer", "timeTrialRecordsText"));
        assertEquals("1ST", ((String[]) Emulator.get("HighScoreTable", "rankNames"))[0]);
        Emulator.paint();
        back(7);
        back(3);
    }

    @Test(timeout = 5000)
    public void anIndentedWordWiderThanThePageGoesOnOneLine() {
        String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEF";
        PagedText.pages = new String[][] { { "%I%" + word + " END" } };
        PagedText.wrapPages(0, null, 176, 200);
        assertArrayEquals(new String[] { " " + word, " END" }, PagedText.pages[0]);
    }
}
