/*
 * Gives the screen tests reflective access to private fields and lets them tap actors at their
 * on-screen position. field and set find a declared field anywhere up the class chain, active and
 * screen read from the ScreenManager singleton, and tap turns stage coordinates into the top-down
 * pixels that Device takes.
 */
package jp.valdavel.absolutesocks.screen;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.backends.android.Device;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.lang.reflect.Field;

/** Test helper: reaches the screens' own fields and taps their actors through the device. */
final class Screens {
    private Screens() {
    }

    private static Field find(final Object owner, final String name) {
        // Walks from the runtime class up to Object, so inherited fields are found; the first
        // match wins, so a subclass field hides a superclass field of the same name.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(name);
                // setAccessible is needed to read and write private fields.
                field.setAccessible(true);
                return field;
            }
            catch (final NoSuchFieldException exception) {
                // look in the superclass
            }
        }
        // An AssertionError fails the calling test and names the missing field.
        throw new AssertionError("no field " + name);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(final Object owner, final String name) {
        try {
            // The cast is unchecked, so a wrong T fails only where the caller uses the result,
            // with a ClassCastException.
            return (T) find(owner, name).get(owner);
        }
        catch (final IllegalAccessException exception) {
            throw new AssertionError(exception);
        }
    }

    static void set(final Object owner, final String name, final Object value) {
        try {
            find(owner, name).set(owner, value);
        }
        catch (final IllegalAccessException exception) {
            throw new AssertionError(exception);
        }
    }

    static GameScreen active() {
        return ScreenManager.getInstance().getActiveScreen();
    }

    @SuppressWarnings("unchecked")
    static <T extends AbstractScreen> T screen(final GameScreen screen) {
        return (T) ScreenManager.getInstance().getScreen(screen);
    }

    /** A tap on the middle of the actor, where the screen shows it. */
    static void tap(final Device device, final Actor actor) {
        // Stage y grows upwards, so it is subtracted from Device.HEIGHT to give the top-down y
        // that tap expects.
        final Vector2 middle = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        device.tap(middle.x, Device.HEIGHT - middle.y);
    }

    /** Frames until the screen is active and its field mReady is true. */
    static void waitReady(final Device device, final GameScreen screen) {
        // Both conditions are checked each time until polls, with a limit of 15.
        assertTrue(screen + " not ready", device.until(() -> active() == screen
            && (Boolean) field(screen(screen), "mReady"), 15));
    }
}
