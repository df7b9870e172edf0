/*
 * Starts the game from its plain JAD and works the language picker, whose first options row lists
 * English and French. UP from the first entry wraps to the last, and DOWN wraps back. Picking
 * French switches the localizer's texts and the label image. After quitting and restarting in the
 * same emulator, French comes up already selected.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The language picker: the JAD's languages, moved through with wrap-around, picked with FIRE, and
 * preselected on the next start.
 */
public class LanguageTest {
    @Test
    public void pickingFrenchLoadsFrenchTextAndLabelsAndIsKept() throws Exception {
        Emulator.start();
        Emulator.waitFor("the language picker", () -> Emulator.field(Emulator.get("Screen", "instance"), "languages") != null);
        String[][] options = (String[][]) Emulator.get("OptionMenu", "options");
        assertArrayEquals(new String[] { "ENGLISH", "FRAN\u00c7AIS" }, options[0]);
        Emulator.paint();
        Emulator.press(Emulator.UP);
        assertEquals(1, Emulator.getInt("OptionMenu", "selection"));
        Emulator.press(Emulator.DOWN);
        assertEquals(0, Emulator.getInt("OptionMenu", "selection"));
        Emulator.press(Emulator.DOWN);
        // FIRE is held down until the loading state 1 is seen, and only then released. The
        // language and the loading text are therefore read once loading has begun.
        Emulator.keyDown(Emulator.FIRE);
        Emulator.waitFor("the loading bar", () -> Emulator.state() == 1);
        Emulator.keyUp(Emulator.FIRE);
        assertEquals("fr", Emulator.get("Localizer", "language"));
        assertEquals("CHARGEMENT", Emulator.get("Localizer", "loadingText"));
        Emulator.waitFor("the title", () -> Emulator.state() == 3);
        // Slot 10 of the HUD images holds the labels, rebuilt for French. Its top-left pixel, with
        // alpha masked off, must be 0xC0E0FF.
        Image labels = ((Image[]) Emulator.get("HudRenderer", "images"))[10];
        int[] pixel = new int[1];
        labels.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xC0E0FF, pixel[0] & 0xFFFFFF);

        Emulator.waitFor("the title screen", () -> (Boolean) Emulator.get("Screen", "softKeysShown"));
        ClassLoader first = Emulator.loader();
        Emulator.quit();
        Emulator.restart();
        // A different class loader shows the MIDlet was loaded afresh. The French preselection
        // below must therefore come from the kept record store, not from statics left over from
        // the first run.
        assertNotSame(first, Emulator.loader());
        Emulator.waitFor("the language picker", () -> Emulator.field(Emulator.get("Screen", "instance"), "languages") != null);
        assertEquals(1, Emulator.getInt("OptionMenu", "selection"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the title", () -> Emulator.state() == 3);
        assertEquals("CHARGEMENT", Emulator.get("Localizer", "loadingText"));
    }
}
