import java.lang.reflect.Field;

/** Reads what the HUD was handed. */
class HudRendererAccess {
    static int distance() {
        try {
            Field field = HudRenderer.class.getDeclaredField("distance");
            field.setAccessible(true);
            return field.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
