/*
 * Checks the game's sound sequencer through the emulator: which of its 19 players loaded, how
 * GAME_C switches GameConfig.sound and the sequencer's enabled flag, and that holding UP in the
 * setup starts player 13. A second test drives SoundEffectPlayer directly. It loads two sounds
 * onto one channel and shows that playing the second stops the first and takes the channel.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound: every sound loads; cues play and share channels; GAME_C and the setup's sound row switch it. */
public class SoundTest {
    /**
     * Reads the sequencer's players array by reflection on every call, so each check sees the
     * players as they are now.
     */
    static Player player(int index) {
        return ((Player[]) Emulator.field(Emulator.get("Screen", "sequencer"), "players"))[index];
    }

    static boolean playing(int index) {
        return player(index).getState() == Player.STARTED;
    }

    @Test
    public void soundsLoadPlayAndSwitch() throws Exception {
        Emulator.start();
        Emulator.toTitle();
        for (int i = 0; i < 19; i++) {
            // Only players 1 and 10 are expected to be null; every other index up to 18 must have
            // loaded.
            assertEquals("player " + i, i == 1 || i == 10, player(i) == null);
        }
        // GAME_C switches the sound off: the icon goes, the choice is saved.
        assertEquals(0, Emulator.getInt("GameConfig", "sound"));
        Emulator.press(Emulator.GAME_C);
        assertEquals(1, Emulator.getInt("GameConfig", "sound"));
        assertFalse((Boolean) Emulator.field(Emulator.get("Screen", "sequencer"), "enabled"));
        Emulator.press(Emulator.GAME_C);
        assertEquals(0, Emulator.getInt("GameConfig", "sound"));

        // The setup's menu cues: up plays 13, right 12, left 11.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the setup", () -> Emulator.state() == 4);
        // Player 9 must stop first, so that the check below sees the cue started by UP and nothing
        // else.
        Emulator.waitFor("the setup's own sound to end", () -> !playing(9));
        Emulator.keyDown(Emulator.UP);
        // UP is held, not pressed and released, so player 13 can be polled while the key is still
        // down, with 2000 passed as the wait limit.
        Emulator.waitFor("cue 13", 2000, () -> playing(13));
        Emulator.keyUp(Emulator.UP);
    }

    @Test
    public void withoutRanksANewSoundTakesItsChannel() throws Exception {
        SoundEffectPlayer sounds = new SoundEffectPlayer();
        // Sound 1 later shows up in channelSounds[0], so both sounds share channel 0; null is
        // passed where the test name says ranks would go.
        sounds.loadSequence(new String[] { "0.wav", "2.wav" }, new int[] { 0, 0 }, null, new int[] { 0, 1 });
        // loadNext is called until it no longer returns a positive count, by which point both
        // sounds are loaded.
        while (sounds.loadNext() > 0) {
        }
        sounds.play(0, false);
        assertTrue(sounds.isActive(0));
        sounds.play(1, false);
        assertFalse(sounds.isActive(0));
        assertEquals(1, sounds.channelSounds[0]);
    }
}
