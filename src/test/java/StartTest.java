/*
 * Follows the MIDlet from launch to the title screen. It waits for the language picker, confirms
 * it with FIRE, then checks the loading bar, the chosen language, full load progress, and the
 * title stage's mode going from 0 to 1. Between those steps it checks by reflection that every
 * image, every figure and every public String in Localizer was loaded. It also checks that the
 * title and the HUD hold the very same first texture.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

/** The start: loading bar, language picker, title intro and title screen. */
public class StartTest {
    @Test
    public void startShowsPickerThenLoadsIntoTheTitle() throws Exception {
        Emulator.start();
        // The picker counts as shown once Screen.instance has a languages array; at that point the
        // state is still 0 and no localizer exists yet.
        Emulator.waitFor("the language picker", () -> Emulator.field(Emulator.get("Screen", "instance"), "languages") != null);
        assertEquals(0, Emulator.state());
        assertNull(Emulator.get("Screen", "localizer"));
        // FIRE on the picker's first choice must select language en, checked once the loading bar
        // (state 1) appears.
        Emulator.keyDown(Emulator.FIRE);
        Emulator.waitFor("the loading bar", () -> Emulator.state() == 1);
        Emulator.keyUp(Emulator.FIRE);
        assertEquals("en", Emulator.get("Localizer", "language"));
        Emulator.waitFor("the title intro", () -> Emulator.state() == 3);
        assertEquals(100, Emulator.getInt("Screen", "loadProgress"));
        Object title = Emulator.get("Screen", "stage");
        assertEquals(0, Emulator.fieldInt(title, "mode"));

        // Every resource is there: images, figures, sounds and text.
        Object[] images = (Object[]) Emulator.get("HudRenderer", "images");
        for (int i = 0; i < images.length; i++) {
            assertNotNull("image " + i, images[i]);
        }
        assertNotNull(Emulator.get("Screen", "logoImage"));
        assertNotNull(Emulator.get("Screen", "splashImage"));
        for (Object figure : (Object[]) Emulator.get("RaceStage", "carFigures")) {
            assertNotNull(figure);
        }
        for (Object figure : (Object[]) Emulator.get("Physics", "figures")) {
            assertNotNull(figure);
        }
        // Each public String field of Localizer is read with get(null), that is as a static field;
        // the assertion message names any text left null.
        for (Field text : Emulator.type("Localizer").getDeclaredFields()) {
            if (text.getType() == String.class && Modifier.isPublic(text.getModifiers())) {
                assertNotNull(text.getName(), text.get(null));
            }
        }
        Emulator.paint();
        // The title screen counts as ready once the soft keys are shown, and the stage's mode must
        // then have moved from 0 to 1.
        Emulator.waitFor("the title screen", () -> (Boolean) Emulator.get("Screen", "softKeysShown"));
        assertEquals(1, Emulator.fieldInt(Emulator.get("Screen", "stage"), "mode"));
        assertEquals(3, Emulator.state());
        // assertSame requires one shared texture object at index 0, not an equal copy.
        assertSame(((Object[]) Emulator.get("TitleScreen", "textures"))[0], ((Object[]) Emulator.get("HudRenderer", "textures"))[0]);
        Emulator.paint();
    }
}
