/*
 * Starts the game with a frame every 2 ms and leaves the title alone until it falls into the demo,
 * state 6. Once the demo's lap runs (race state 12), only car 0 is active. Car 0's lapIndex must
 * advance by more than 65536 before the demo ends, and the race machine's randomChoice must take
 * more than one value. The title then starts the demo again, and FIRE ends it early.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The title's attract demo: car 0 laps the course; its end or FIRE returns to the title. */
public class DemoTest {
    @Test
    public void idleTitleRunsTheDemo() throws Exception {
        Emulator.startFast(2);
        Emulator.toTitle();
        Emulator.waitFor("the demo", () -> Emulator.state() == 6);
        Emulator.waitFor("the demo's lap", () -> Emulator.getInt("RaceStateMachine", "state") == 12);
        Object car = ((Object[]) Emulator.get("Car", "cars"))[0];
        assertEquals(1, Emulator.fieldInt(car, "active"));
        assertEquals(0, Emulator.fieldInt(((Object[]) Emulator.get("Car", "cars"))[1], "active"));
        int start = Emulator.fieldInt(car, "lapIndex");
        Emulator.paint();
        Set<Integer> cameras = new HashSet<Integer>();
        Emulator.waitFor("the demo's end", () -> {
            // The condition runs on every 2 ms poll, so each randomChoice value is recorded while
            // it holds. More than one value means the camera choice changed during the demo.
            cameras.add(Emulator.getInt("RaceStateMachine", "randomChoice"));
            return Emulator.state() != 6;
        });
        assertTrue(Emulator.fieldInt(car, "lapIndex") - start > 65536);
        assertTrue(cameras.toString(), cameras.size() > 1);
        Emulator.waitFor("the title", () -> Emulator.state() == 3);

        Emulator.waitFor("the demo again", () -> Emulator.state() == 6);
        Emulator.frames(20);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the title", () -> Emulator.state() == 3);
    }
}
