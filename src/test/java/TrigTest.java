/*
 * Checks CameraFollower.pointDistance and TrigUtil.atan2 against exact values. Distances must come
 * out as whole numbers close to the true straight-line length. Headings run 4096 to a turn, with 0
 * along a positive first argument and 1024 along a positive second. The off-axis heading cases
 * allow up to 4 units of slack.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** FixedNumber through TrigUtil: distances and headings of 4096 to a turn. */
public class TrigTest {
    static Vec3 point(int x, int y, int z) {
        Vec3 p = new Vec3();
        p.x = x;
        p.y = y;
        p.z = z;
        return p;
    }

    @Test
    public void pointDistanceIsThePlainDistance() {
        CameraFollower camera = CameraFollower.instance;
        assertEquals(13, camera.pointDistance(point(0, 0, 0), point(3, 4, 12)));
        assertEquals(13, camera.pointDistance(point(3, 4, 12), point(0, 0, 0)));
        // The points are 3000 and 4000 apart on two axes, so the distance is exactly 5000.
        assertEquals(5000, camera.pointDistance(point(-1000, 7000, 0), point(2000, 3000, 0)));
        // The true length is about 1.414, which must come out as 1.
        assertEquals(1, camera.pointDistance(point(0, 0, 0), point(1, 1, 0)));
        assertEquals(0, camera.pointDistance(point(5, 5, 5), point(5, 5, 5)));
    }

    @Test
    public void atan2GivesTheHeadingInEveryQuadrant() {
        assertEquals(0, TrigUtil.atan2(100, 0));
        assertEquals(1024, TrigUtil.atan2(0, 100));
        assertEquals(2048, TrigUtil.atan2(-100, 0));
        assertEquals(3072, TrigUtil.atan2(0, -100));
        // Each case is first, second and expected heading; for example (866, 500) lies 30 degrees
        // off the first axis, and 4096 / 12 is about 341.
        int[][] cases = { { 100, 100, 512 }, { -100, 100, 1536 }, { -100, -100, 2560 }, { 100, -100, 3584 },
                { 866, 500, 341 }, { 500, 866, 683 }, { -866, 500, 1707 }, { -500, -866, 2731 }, { 866, -500, 3755 } };
        for (int[] c : cases) {
            int angle = TrigUtil.atan2(c[0], c[1]);
            assertTrue(c[0] + "," + c[1] + " gave " + angle, Math.abs(angle - c[2]) <= 4);
        }
    }
}
