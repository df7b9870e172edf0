import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import java.util.Vector;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;

/**
 * Starts the real MIDlet from its JAD in MicroEmulator, headless and in this JVM, presses keys as
 * a user does (game keys held through the canvas key states, the soft keys as the platform sends
 * them) and reads the game's statics through the MIDlet's own class loader.
 */
public class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int GAME_C = '7';

    /** The game's device (the 176x208 descriptor), which records each vibration it is asked for. */
    public static class Phone extends J2SEDevice {
        static final Vector<Integer> vibrations = new Vector<Integer>();

        public void init(EmulatorContext context) {
            init(context, "org/microemu/device/default/coastline.xml");
        }

        public boolean vibrate(int duration) {
            vibrations.add(duration);
            return true;
        }
    }

    /** Starts the game as users start it, from target/coastline.jad. */
    static void start() throws Exception {
        start("target/coastline.jad");
    }

    /**
     * Starts the game from a copy of its JAD with NAMCO-WAIT set, so that frames run every
     * that many milliseconds.
     */
    static void startFast(int wait) throws Exception {
        File jad = new File("target/coastline-test.jad");
        String text = new String(Files.readAllBytes(new File("target/coastline.jad").toPath()), "UTF-8");
        try (FileWriter out = new FileWriter(jad)) {
            out.write(text + "NAMCO-WAIT: " + wait + "\n");
        }
        start(jad.getPath());
    }

    /** What the emulator has logged since the start. */
    static final Vector<String> log = new Vector<String>();

    private static void start(String jad) throws Exception {
        Logger.addAppender(event -> log.add(event.getMessage()));
        Headless.main(new String[] { "--device", "Emulator$Phone", "--appclassloader", "relaxed", jad });
        waitFor("the MIDlet", () -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().midlet.getClass().getName().equals("Ridge"));
    }

    /** Starts the MIDlet again in the same emulator, with the record store kept. */
    static void restart() throws Exception {
        Class<?> common = Class.forName("org.microemu.app.Common");
        Method instance = common.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        ((org.microemu.app.Common) instance.invoke(null)).initMIDlet(true);
        waitFor("the MIDlet", () -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().midlet.getClass().getName().equals("Ridge")
                && get("Screen", "instance") != null);
    }

    static ClassLoader loader() {
        return MIDletBridge.getMIDletAccess().midlet.getClass().getClassLoader();
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of a game class. */
    static Object get(String className, String field) {
        try {
            Field f = type(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String className, String field) {
        return (Integer) get(className, field);
    }

    static void set(String className, String field, Object value) {
        try {
            Field f = type(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of a game object. */
    static Object field(Object target, String field) {
        try {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(field);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new AssertionError("no field " + field);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int fieldInt(Object target, String field) {
        return (Integer) field(target, field);
    }

    static void keyDown(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void keyUp(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /**
     * Holds a key long enough for the game loop to see it, and lets it go long enough to see that,
     * as a player's press is: at least two frames each way (the language picker counts no frames,
     * so there the time alone counts).
     */
    static void press(int code) throws Exception {
        keyDown(code);
        settle(150);
        keyUp(code);
        settle(80);
    }

    private static void settle(long millis) throws Exception {
        int from = frame();
        long end = System.currentTimeMillis() + 2000;
        Thread.sleep(millis);
        try {
            while (frame() < from + 2 && System.currentTimeMillis() < end && field(get("Screen", "instance"), "languages") == null) {
                Thread.sleep(2);
            }
        } catch (NullPointerException ended) {
            // the MIDlet has ended
        }
    }

    static int frame() {
        return getInt("Screen", "frameCounter");
    }

    /** Waits until the game loop has run this many more frames. */
    static void frames(int count) throws Exception {
        int end = frame() + count;
        waitFor(count + " frames", () -> frame() >= end);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, 60000, condition);
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (NullPointerException e) {
                // the game has not built it yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }

    static int state() {
        return getInt("GameConfig", "gameState");
    }

    /**
     * Paints the current screen once into an image of the canvas' size, as the game loop does,
     * letting any exception through.
     */
    static void paint() throws Exception {
        Object screen = get("Screen", "instance");
        Method paint = type("Screen").getMethod("paintScene", javax.microedition.lcdui.Graphics.class);
        paint.invoke(screen, javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
    }

    /** Holds a key down or lets it go. */
    static void hold(int code, boolean down, boolean[] held, int index) {
        if (held[index] != down) {
            held[index] = down;
            if (down) {
                keyDown(code);
            } else {
                keyUp(code);
            }
        }
    }

    /**
     * Drives the player's car as a player would with control type C (accelerating on its own):
     * steers towards the course ahead and the middle of the road, and brakes before a sharp bend,
     * until the condition holds. turn, when not 0, holds that steering key throughout instead.
     */
    static void drive(String what, int turn, Condition done) throws Exception {
        boolean[] held = new boolean[3];
        Method direction = type("Track").getDeclaredMethod("directionAt", int.class);
        direction.setAccessible(true);
        long end = System.currentTimeMillis() + 120000;
        while (!done.holds()) {
            Object player = get("Player2", "main");
            Object track = get("Track", "current");
            if (player != null && track != null) {
                int pos = fieldInt(player, "trackId");
                int heading = fieldInt(field(player, "rotation"), "y");
                int target = (Integer) direction.invoke(track, pos + 300) - fieldInt(player, "laneOffset") * 2;
                int error = ((target - heading + 2048) & 4095) - 2048;
                int bend = ((Integer) direction.invoke(track, pos + 768) - (Integer) direction.invoke(track, pos) + 2048 & 4095) - 2048;
                hold(RIGHT, turn == RIGHT || turn == 0 && error > 6, held, 0);
                hold(LEFT, turn == LEFT || turn == 0 && error < -6, held, 1);
                hold(FIRE, turn == 0 && Math.abs(bend) > 380 && fieldInt(player, "speed") > 1800, held, 2);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out driving until " + what);
            }
            Thread.sleep(1);
        }
        hold(RIGHT, false, held, 0);
        hold(LEFT, false, held, 1);
        hold(FIRE, false, held, 2);
    }

    /** From the title through the setup and the trial start page to the race's grid. */
    static void toRace() throws Exception {
        press(FIRE);
        waitFor("the setup", () -> state() == 4);
        press(FIRE);
        waitFor("the trial start page", () -> state() == 15);
        press(SOFT_RIGHT);
        waitFor("the race", () -> state() == 5);
    }

    /** From the title: the quit menu's YES, and the wait for the MIDlet's end. */
    static void quit() throws Exception {
        press(SOFT_LEFT);
        waitFor("the quit menu", () -> state() == 13);
        Object game = MIDletBridge.getMIDletAccess().midlet;
        press(FIRE);
        waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletAccess().midlet != game);
    }

    /** From the start through the language picker (English) to the title's soft keys. */
    static void toTitle() throws Exception {
        waitFor("the language picker", () -> field(get("Screen", "instance"), "languages") != null);
        press(FIRE);
        waitFor("the title", () -> state() == 3 && (Boolean) get("Screen", "softKeysShown"));
    }
}
