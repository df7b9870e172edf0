/*
 * Checks that Car.updateAll keeps the rivals sorted by lapIndex, leader last, and that
 * Player2.update counts its place and the cars in the race from that order, in a race set up by
 * PlayerTest.race(1).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rivals keep their running order, leader last, and the player's place follows them. */
public class CarTest {
    static void assertRunningOrder() {
        for (int i = 0; i < 10; i++) {
            assertTrue(Car.cars[i].lapIndex <= Car.cars[i + 1].lapIndex);
        }
    }

    @Test
    public void theRunningOrderFollowsTheCarsAndThePlayer() {
        Player2 player = PlayerTest.race(1);
        assertRunningOrder();
        player.update(0, 0);
        // The player starts on grid slot 11, behind all eleven rivals, so it is 12th of 12.
        assertEquals(12, player.position);
        assertEquals(12, RaceStateMachine.carCount);
        for (int frame = 0; frame < 100; frame++) {
            Car.updateAll();
        }
        assertRunningOrder();
        Car last = Car.cars[0];
        // Jumps the rearmost car far ahead, so the next sort must carry it from index 0 to index
        // 10, the leader's slot.
        last.trackId = Track.current.move(last.trackId, 20000);
        last.lapIndex += 20000 * 256 / 470;
        Car.updateAll();
        assertSame(last, Car.cars[10]);
        assertRunningOrder();

        // Putting the player just past cars[5] leaves five rivals ahead of it, so it is sixth.
        player.lapIndex = Car.cars[5].lapIndex + 1;
        player.update(0, 0);
        assertEquals(6, player.position);
    }
}
