/*
 * Unit tests that run the race classes directly in the test JVM. Each test builds a race with
 * race(), then calls Player2.update or RaceStateMachine.updateState once per simulated frame with
 * key bits. It then checks speed, gear, lane offset, vibration level, lap times and the stored
 * records. steer() supplies the keys that follow the course with accelerate held. alone() sets
 * inRace to 0 for cars 0 to 10, so that no rival gets in the way.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/** The player's car: speed and gears, walls and rivals, laps, records, its light, the finish and the time-out. */
public class PlayerTest {
    Player2 player;

    /** A race of the stage through the race machine's own setup, at the start signal. */
    static Player2 race(int stage) {
        Screen.sequencer = new SoundEffectPlayer();
        Screen.sequencer.loadSequence(new String[19], null, null, null);
        GameConfig.course = stage - 1;
        RaceStateMachine.setup();
        RaceStateMachine.updateState(0, 0);
        Player2.main.prepare();
        RaceStateMachine.state = 2;
        return Player2.main;
    }

    static int vibrateLevel() throws Exception {
        // Reads Screen's private vibrateLevel by reflection.
        Field level = Screen.class.getDeclaredField("vibrateLevel");
        level.setAccessible(true);
        return level.getInt(null);
    }

    /** Keys that steer the car along the course with accelerate held (layout bits). */
    static int steer(Player2 car) {
        // Aims 300 track units ahead, moved by twice the lane offset, and takes the signed
        // difference from the car's heading. Outside a dead band of 6, it adds 0x1 (error above 6)
        // or 0x2 (error below -6) to the accelerate bit 0x4. For example, an error of 10 gives
        // 0x5, and an error of 3 gives plain 0x4.
        Track track = Track.current;
        int target = track.directionAt(car.trackId + 300) - car.laneOffset * 2;
        int error = Track.angleDelta(car.rotation.y, target);
        return 0x4 | (error > 6 ? 0x1 : error < -6 ? 0x2 : 0);
    }

    @Before
    public void setUp() throws Exception {
        // Transmission 0 shifts on its own; the manual test sets 1. Vibration starts at level 0,
        // so vibrateLevel checks see only what the test causes.
        GameConfig.transmission = 0;
        Screen.setVibrateLevel(0);
        player = race(1);
    }

    /** Takes the rivals out of the player's way. */
    static void alone() {
        for (int i = 0; i < 11; i++) {
            Car.cars[i].inRace = 0;
        }
    }

    @Test
    public void speedRisesThroughTheGearsToTheStagesTop() {
        alone();
        // The stage's top speed is 160 << 4 = 2560. The HUD is handed speed >> 4, so the top shows
        // as 160.
        int top = 160 * 16;
        for (int frame = 0; frame < 300; frame++) {
            player.update(steer(player), 0);
            player.prevTrack = player.trackId;
        }
        assertEquals(6, player.gear);
        assertTrue(player.speed > top * 9 / 10 && player.speed <= top);
        assertEquals(player.speed >> 4, HudRendererAccess.speed());
        int coasting = player.speed;
        // One frame with no keys and then one with 0x8 in both arguments. The 0x8 frame must take
        // off more speed than the frame before it did.
        player.update(0, 0);
        int braking = player.speed;
        player.update(0x8, 0x8);
        assertTrue(player.speed < braking && coasting - braking < braking - player.speed);
        // 500 frames with no keys must bring the car to rest and back down to first gear.
        for (int frame = 0; frame < 500; frame++) {
            player.update(0, 0);
        }
        assertEquals(0, player.speed);
        assertEquals(1, player.gear);
    }

    @Test
    public void theManualGearboxShiftsOnlyOnItsKeys() {
        alone();
        GameConfig.transmission = 1;
        // With the manual gearbox, 100 frames of accelerate leave the car in first gear, at no
        // more than 2560 / 6 = 426.
        for (int frame = 0; frame < 100; frame++) {
            player.update(0x4, 0);
        }
        assertEquals(1, player.gear);
        assertTrue(player.speed <= 160 * 16 / 6);
        // With 0x20 in both arguments, one frame shifts up to second gear; with 0x40, one frame
        // shifts back down.
        player.update(0x4 | 0x20, 0x20);
        assertEquals(2, player.gear);
        player.update(0x4 | 0x40, 0x40);
        assertEquals(1, player.gear);
    }

    @Test
    public void aWallStopsTheCarAtTheEdgeAndSpinsIt() throws Exception {
        alone();
        for (int frame = 0; frame < 60; frame++) {
            player.update(0x4, 0);
        }
        int heading = player.rotation.y;
        int speed = player.speed;
        // Steers with 0x1 until a vibration is set, for at most 30 frames. On each of those frames
        // the lane offset must stay at least 25 inside HALF_WIDTH.
        for (int frame = 0; frame < 30 && vibrateLevel() == 0; frame++) {
            player.update(0x4 | 0x1, 0);
            assertTrue(player.laneOffset <= Track.HALF_WIDTH - 25);
        }
        assertTrue(player.rotation.y != heading);
        // Hitting the wall must change the heading, set vibrateSpin1, and cost speed.
        assertEquals(GameConfig.vibrateSpin1, vibrateLevel());
        assertTrue(player.speed < speed);
    }

    @Test
    public void runningIntoARivalSlowsTheCarAndKnocksTheRival() throws Exception {
        alone();
        for (int frame = 0; frame < 60; frame++) {
            player.update(steer(player), 0);
        }
        Car rival = Car.cars[0];
        rival.inRace = 1;
        // Just ahead, so that this frame's move brings the car's nose into the rival's tail.
        rival.trackId = Track.current.move(player.trackId, player.speed / 8 + 80);
        rival.laneOffset = player.laneOffset;
        rival.rotation.y = player.rotation.y;
        rival.timer = 1000;
        Track.current.place(rival);
        int speed = player.speed;
        player.update(0x4, 0);
        // The hit must take off more than a quarter of the player's speed and set the crash
        // vibration. It must also set the rival's finished to 1 and give the rival a velocity that
        // is nonzero in x or z.
        assertTrue(player.speed < speed * 3 / 4);
        assertEquals(GameConfig.vibrateCrash, vibrateLevel());
        assertEquals(1, rival.finished);
        assertTrue(rival.velocity.x != 0 || rival.velocity.z != 0);
        int from = rival.lapIndex;
        int heading = rival.rotation.y;
        // While finished is 1, the rival still advances and turns on each updateAll. Within 100
        // frames it must return to finished 0, facing the course direction at its trackId, and go
        // on advancing.
        Car.updateAll();
        assertTrue(rival.lapIndex > from && rival.rotation.y != heading);
        for (int frame = 0; frame < 100 && rival.finished == 1; frame++) {
            Car.updateAll();
        }
        assertEquals(0, rival.finished);
        assertEquals(Track.current.directionAt(rival.trackId), rival.rotation.y);
        from = rival.lapIndex;
        Car.updateAll();
        assertTrue(rival.lapIndex > from);
    }

    @Test
    public void lapsAreTimedAndTheFinishKeepsTheRecords() {
        // Both records start above a lap time this race should reach, and no stage is marked
        // cleared yet.
        GameConfig.bestLaps[0] = 67765;
        GameConfig.bestTotals[0] = 136765;
        GameConfig.clearedFlags = 0;
        int frames = 0;
        // Drives until the finish, race state 4, for at most 1850 frames. totalTime must stay
        // under frames * 100 / 3; for example, 1800 frames allow less than 60000.
        while (RaceStateMachine.state < 4 && frames++ < 1850) {
            int keys = steer(player);
            RaceStateMachine.updateState(keys, 0);
        }
        assertEquals(4, RaceStateMachine.state);
        assertEquals(3, player.lapsCompleted);
        int[] laps = player.lapTimes;
        // Three completed laps go with two timed ones: totalTime is laps[0] + laps[1], and bestLap
        // indexes the faster of the two.
        assertEquals(laps[0] + laps[1], RaceStateMachine.totalTime);
        assertTrue(laps[0] > 5000 && laps[1] > 5000 && RaceStateMachine.totalTime < frames * 100 / 3);
        assertEquals(laps[player.bestLap], Math.min(laps[0], laps[1]));
        assertEquals(Math.min(laps[0], laps[1]), GameConfig.bestLaps[0]);
        assertEquals(RaceStateMachine.totalTime, GameConfig.bestTotals[0]);
        // The player qualifies only in places 1 to 3. Qualifying sets bit 0 of clearedFlags for
        // stage 1.
        assertEquals(player.position <= 3 ? 1 : 0, player.qualified);
        assertEquals(player.qualified, GameConfig.clearedFlags & 1);

        // A slower race leaves the records.
        GameConfig.bestLaps[0] = 1000;
        GameConfig.bestTotals[0] = 2000;
        // Records of 1000 and 2000 are below any lap here, where each lap exceeds 5000, so the new
        // race must keep both.
        player = race(1);
        while (RaceStateMachine.state < 4) {
            RaceStateMachine.updateState(steer(player), 0);
        }
        assertEquals(1000, GameConfig.bestLaps[0]);
        assertEquals(2000, GameConfig.bestTotals[0]);
    }

    @Test
    public void theLastStagesTotalEntersTheRankingTable() {
        // Stage 4 is given its finished laps and a qualified result in state 3, so one update
        // finishes the race. The total of 70000 + 71000 + 72000 = 213000 comes first in
        // rankingTimes. clearedFlags goes from 7 to 15, which adds bit 3 for stage 4.
        player = race(4);
        GameConfig.clearedFlags = 7;
        player.lapsCompleted = 4;
        player.lapTimes = new int[] { 70000, 71000, 72000, 0 };
        player.qualified = 1;
        RaceStateMachine.state = 3;
        RaceStateMachine.updateState(0, 0);
        assertEquals(4, RaceStateMachine.state);
        assertEquals(213000, RaceStateMachine.totalTime);
        assertArrayEquals(new int[] { 213000, 240765, 245765, 250765, 255765, 260765 }, GameConfig.rankingTimes);
        assertEquals(15, GameConfig.clearedFlags);
    }

    @Test
    public void theSunTurnsOnceWithTheCar() throws Exception {
        // With the camera matrices at identity, the car turns 2048, half of a 4096-unit turn.
        // Drawing must then rotate the light by half a turn about y: x and z flip sign and y stays
        // the same.
        CameraFollower.instance.localMatrix.setIdentity();
        CameraFollower.instance.transform.setIdentity();
        player.rotation.y = 2048;
        player.updateMatrix();
        player.updateDepth();
        player.draw(new Graphics3D(), new FigureLayout());
        Field sun = RaceStage.class.getDeclaredField("lightDirVector");
        Field lit = RaceStage.class.getDeclaredField("tempVector");
        sun.setAccessible(true);
        lit.setAccessible(true);
        Vector3D from = (Vector3D) sun.get(player);
        Vector3D to = (Vector3D) lit.get(player);
        assertArrayEquals(new int[] { -from.x, from.y, -from.z }, new int[] { to.x, to.y, to.z });
    }

    @Test
    public void runningOutOfTimeEndsTheRace() {
        // A stateTimer of -59 is one update from running out. That update moves the race to state
        // 5, and 30 more frames with accelerate held leave the car stopped with no lap counted.
        RaceStateMachine.stateTimer = -59;
        RaceStateMachine.updateState(0x4, 0);
        assertEquals(5, RaceStateMachine.state);
        for (int frame = 0; frame < 30; frame++) {
            RaceStateMachine.updateState(0x4, 0);
        }
        assertEquals(0, player.speed);
        assertEquals(0, player.lapsCompleted);
    }
}
