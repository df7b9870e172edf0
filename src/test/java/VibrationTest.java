import static org.junit.Assert.*;

import org.junit.Test;

/** With the setup's vibration row off, a crash or a spin asks for vibration but the phone stays still. */
public class VibrationTest {
    @Test
    public void vibrationOffKeepsThePhoneStill() throws Exception {
        Emulator.startFast(10);
        Emulator.toTitle();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the setup", () -> Emulator.state() == 4);
        SetupTest.toRow(5);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the trial start page", () -> Emulator.state() == 15);
        assertEquals(1, Emulator.getInt("GameConfig", "vibration"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the start", () -> Emulator.getInt("RaceStateMachine", "state") == 2);
        Emulator.drive("a crash into the wall", Emulator.LEFT, () -> Emulator.getInt("Screen", "vibrateLevel") > 0);
        Emulator.frames(5);
        assertTrue(Emulator.Phone.vibrations.isEmpty());
    }
}
