/*
 * Starts a race at 10 ms frames and checks that the figure layout's near value is 20. For up to
 * five seconds it polls until one frame's render queue holds exactly 35 objects, among them every
 * course piece and every car, with a single overlay that is the physics sky. It then paints once,
 * so that any exception in drawing fails the test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The race view: its perspective, and the course's figures queued beside the cars. */
public class PhysicsTest {
    @Test
    public void raceFramesQueueTheCourseBesideTheCars() throws Exception {
        Emulator.startFast(10);
        Emulator.toTitle();
        Emulator.toRace();
        Object layout = Emulator.get("RenderQueue", "figureLayout");
        assertEquals(20, Emulator.fieldInt(layout, "near"));
        Object[] pieces = (Object[]) Emulator.get("Physics", "pieces");
        Object[] cars = (Object[]) Emulator.get("Car", "cars");
        Emulator.waitFor("a full queue", 5000, () -> {
            Object[] queued = (Object[]) Emulator.get("RenderQueue", "objects");
            int count = Emulator.getInt("RenderQueue", "objectCount");
            java.util.List<Object> list = java.util.Arrays.asList(queued).subList(0, count);
            return count == 35 && list.containsAll(java.util.Arrays.asList(pieces)) && list.containsAll(java.util.Arrays.asList(cars))
                    && Emulator.getInt("RenderQueue", "overlayCount") == 1
                    && ((Object[]) Emulator.get("RenderQueue", "overlays"))[0] == Emulator.get("Physics", "sky");
        });
        Emulator.paint();
    }
}
