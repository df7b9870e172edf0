/*
 * Runs one full race in the emulator, started with startFast(5), from the grid to the result page.
 * Race states, sound cues, the top gear and laps are sampled inside the waitFor and drive
 * predicates, since they change between frames and one read at the end would miss them. It then
 * checks that the race total is stored both in GameConfig.bestTotals and in record 1 of the
 * RidgeRacer record store. Last, the right soft key on the result page must log a purchase request
 * while the game stays on page 16.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The race: grid, countdown, driving, laps, finish, result page, records saved, buy. */
public class RaceTest {
    @Test
    public void raceFromTheGridToTheResultPage() throws Exception {
        Emulator.startFast(5);
        Emulator.toTitle();
        Emulator.toRace();
        Set<Integer> states = new HashSet<Integer>();
        Set<Integer> cues = new HashSet<Integer>();
        // Each poll adds to the sets, so states and cues passed between polls are still counted;
        // the wait ends once channel 0 has played cue 8.
        Emulator.waitFor("the countdown's end", () -> {
            states.add(Emulator.getInt("RaceStateMachine", "state"));
            cues.add(((int[]) Emulator.field(Emulator.get("Screen", "sequencer"), "channelSounds"))[0]);
            return cues.contains(8);
        });
        assertTrue(states.containsAll(java.util.Arrays.asList(0, 1)));
        assertTrue(cues.toString(), cues.containsAll(java.util.Arrays.asList(5, 6, 7, 8)));
        Object player = Emulator.get("Player2", "main");
        Object[] textures = (Object[]) Emulator.get("RaceStage", "carTextures");
        // Every opponent's car id, and below the player's, must index a loaded texture.
        for (Object car : (Object[]) Emulator.get("Car", "cars")) {
            assertNotNull(textures[Emulator.fieldInt(car, "carId")]);
        }
        assertNotNull(textures[Emulator.fieldInt(player, "carId")]);
        Emulator.paint();
        assertEquals(1, Emulator.getInt("RaceStateMachine", "cameraMode"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(3, Emulator.getInt("RaceStateMachine", "cameraMode"));

        // A one-element array lets the lambda keep the highest gear seen, because locals captured
        // by a lambda must be effectively final.
        int[] gears = new int[1];
        Emulator.drive("the finish", 0, () -> {
            gears[0] = Math.max(gears[0], Emulator.fieldInt(player, "gear"));
            states.add(Emulator.getInt("RaceStateMachine", "state"));
            return Emulator.getInt("RaceStateMachine", "state") >= 4;
        });
        assertTrue(gears[0] >= 5);
        assertTrue(Emulator.getInt("HudRenderer", "speed") > 100);
        assertEquals(3, Emulator.fieldInt(player, "lapsCompleted"));
        int[] laps = (int[]) Emulator.field(player, "lapTimes");
        int total = Emulator.getInt("RaceStateMachine", "totalTime");
        assertEquals(laps[0] + laps[1], total);
        assertTrue(laps[0] > 5000 && laps[1] > 5000);
        assertFalse(Emulator.Phone.vibrations.isEmpty());

        Emulator.waitFor("the result page", () -> {
            states.add(Emulator.getInt("RaceStateMachine", "state"));
            return Emulator.state() == 16;
        });
        // States 10 and 14 come between the finish (state 4 or above) and the result page, so they
        // are collected in this later wait.
        assertTrue(states.toString(), states.containsAll(java.util.Arrays.asList(2, 3, 4, 10, 14)));
        assertEquals(4, Emulator.getInt("PagedText", "currentPage"));
        assertEquals(total, ((int[]) Emulator.get("GameConfig", "bestTotals"))[0]);
        RecordStore store = RecordStore.openRecordStore("RidgeRacer", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Bytes 13 to 16 of the record hold the total big-endian; & 255 stops sign extension, so a
        // total of 70000 stored as 0, 1, 17, 112 gives 65536 + 4352 + 112 = 70000.
        assertEquals(total, (record[13] & 255) << 24 | (record[14] & 255) << 16 | (record[15] & 255) << 8 | record[16] & 255);
        Emulator.paint();

        Emulator.press(Emulator.SOFT_RIGHT);
        // The purchase shows up only as a logged request; the game must still be on page 16
        // afterwards.
        Emulator.waitFor("the purchase request", () -> Emulator.log.toString().contains("http://localhost/buy"));
        assertEquals(16, Emulator.state());
    }
}
