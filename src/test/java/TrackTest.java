/*
 * Checks Track's fixed-point course geometry directly, without the emulator. It covers positions
 * of 256 per segment wrapping at the lap length on both levels, shortest-way heading differences
 * on a 4096 circle, place and locate giving each other's inputs back, and barrier zones that a
 * fast car meets. It also checks the camera spots in CameraFollower's tables. Each test sets the
 * level itself, because Track.current and RaceStateMachine.stageNumber are static and shared
 * between tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The course: positions wrap at the lap, headings across the seam, barrier zones, the camera spots. */
public class TrackTest {
    @Test
    public void positionsWrapAtTheLapOnBothLayouts() {
        // Lap lengths for levels 0 and 1, at 256 positions per segment: 65536 means 256 segments
        // and 94208 means 368.
        int[] laps = { 65536, 94208 };
        for (int level = 0; level < 2; level++) {
            Track.setLevel(level);
            Track track = Track.current;
            assertEquals(laps[level], track.segmentCount * 256);
            assertEquals(level == 1, track.layoutType == 2);
            assertEquals(laps[level] - 1, track.normalizePosition(-1));
            assertEquals(5, track.normalizePosition(laps[level] + 5));
            // Moving 100 forward from 10 before the line wraps to about 90, and moving 100 back
            // from 10 wraps to about lap - 90; the bounds allow some slack.
            int moved = track.move(laps[level] - 10, 100);
            assertTrue(moved > 0 && moved < 200);
            assertTrue(track.move(10, -100) > laps[level] - 200);
        }
    }

    @Test
    public void headingsTurnTheShortWayAcrossTheSeam() {
        // From 4000 to 100 the short way is forward across 0: 4096 - 4000 + 100 = 196, not -3900;
        // the reverse is -196.
        assertEquals(196, Track.angleDelta(4000, 100));
        assertEquals(-196, Track.angleDelta(100, 4000));
        // Half a turn is a tie between the two ways round and must come out as -2048.
        assertEquals(-2048, Track.angleDelta(0, 2048));
        // angleBetween is the unsigned gap, so 4090 and 10 are 16 apart in either order.
        assertEquals(16, Track.angleBetween(4090, 10));
        assertEquals(16, Track.angleBetween(10, 4090));
        assertEquals(2048, Track.angleBetween(1000, 3048));
    }

    @Test
    public void placeAndLocateAgree() {
        Track.setLevel(1);
        // The car is placed at 70000 on lane -120; locate is then started from a wrong guess of
        // 69000 on lane 0 and must recover both values within 2.
        Player2 car = new Player2();
        car.trackId = 70000;
        car.laneOffset = -120;
        Track.current.place(car);
        car.trackId = 69000;
        car.laneOffset = 0;
        Track.current.locate(car);
        assertTrue(car.trackId + "", Math.abs(car.trackId - 70000) <= 2);
        assertTrue(car.laneOffset + "", Math.abs(car.laneOffset + 120) <= 2);
    }

    /**
     * Sets the stage and the matching level (stages below 3 use level 0), runs one controller
     * update on a car at speed 3000, and reports whether it bounced.
     */
    static boolean bounces(int stage, int pos, int lane) {
        RaceStateMachine.stageNumber = stage;
        Track.setLevel(stage < 3 ? 0 : 1);
        Player2 car = new Player2();
        car.trackId = pos;
        car.laneOffset = lane;
        car.speed = 3000;
        new CarController(car).update();
        return car.bouncing;
    }

    @Test
    public void aFastCarMeetsEachBarrierZone() {
        // Each pair is a stage and a zone's start position: 100 past it on lane 150 or -150 must
        // bounce, and 300 before it must not.
        int[][] zones = { { 1, 13312 }, { 1, 30976 }, { 3, 13312 }, { 3, 59648 }, { 3, 30464 }, { 3, 23808 } };
        for (int[] zone : zones) {
            assertTrue("zone " + zone[1], bounces(zone[0], zone[1] + 100, 150) || bounces(zone[0], zone[1] + 100, -150));
            assertFalse(bounces(zone[0], zone[1] - 300, 150) || bounces(zone[0], zone[1] - 300, -150));
        }
        RaceStateMachine.stageNumber = 1;
        Track.setLevel(0);
        Player2 slow = new Player2();
        slow.trackId = 30976 + 100;
        // The same spot as the 30976 zone at speed 1000 must not bounce, so the speed is part of
        // the test, not only the position.
        slow.speed = 1000;
        new CarController(slow).update();
        assertFalse(slow.bouncing);
    }

    @Test
    public void theCameraSpotsStandBesideTheCourse() {
        // Each table is read in groups of four ints, with x at index 0, z at index 2 and a track
        // position at index 3; -1 in that last slot ends the table.
        int[][] tables = { CameraFollower.trackTable, CameraFollower.trackTableAlt };
        for (int level = 0; level < 2; level++) {
            Track.setLevel(level);
            for (int i = 0; tables[level][i + 3] != -1; i += 4) {
                Player2 car = new Player2();
                car.trackId = tables[level][i + 3];
                Track.current.place(car);
                double distance = Math.hypot(car.translation.x - tables[level][i], car.translation.z - tables[level][i + 2]);
                // Each spot must stand off the road, farther than HALF_WIDTH from the point placed
                // at its track position, but within 6000 of it.
                assertTrue("spot at " + car.trackId + ": " + distance, distance > Track.HALF_WIDTH && distance < 6000);
            }
        }
    }
}
