/*
 * Starts a race with startFast(1) and keeps FIRE held, with no steering, until the result page. On
 * each poll it records the race state and the highest sound seen on channel 1. It expects states
 * 2, 5 and 14 but never 4, the state RaceTest waits for at the finish, and sound 18 on that
 * channel.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Running out of time: the time-out sequence, then the result page. */
public class TimeOutTest {
    @Test
    public void standingStillRunsOutOfTime() throws Exception {
        Emulator.startFast(1);
        Emulator.toTitle();
        Emulator.toRace();
        Emulator.keyDown(Emulator.FIRE);
        Set<Integer> states = new HashSet<Integer>();
        int[] music = new int[1];
        Emulator.waitFor("the result page", () -> {
            states.add(Emulator.getInt("RaceStateMachine", "state"));
            int playing = ((int[]) Emulator.field(Emulator.get("Screen", "sequencer"), "channelSounds"))[1];
            music[0] = Math.max(music[0], playing);
            return Emulator.state() == 16;
        });
        Emulator.keyUp(Emulator.FIRE);
        assertTrue(states.toString(), states.containsAll(java.util.Arrays.asList(2, 5, 14)));
        assertFalse(states.contains(4));
        assertEquals(18, music[0]);
    }
}
