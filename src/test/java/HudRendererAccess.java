/*
 * Reads HudRenderer's private static speed by reflection, for comparison with the player's speed;
 * reflection errors fail as AssertionError.
 */
import java.lang.reflect.Field;

/** Reads what the HUD was handed. */
class HudRendererAccess {
    static int speed() {
        try {
            Field field = HudRenderer.class.getDeclaredField("speed");
            field.setAccessible(true);
            return field.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
