/*
 * Start command (not a test): starts the app from MainActivity under Robolectric with the device
 * and Play Store stand-ins, runs its frames for a few seconds and prints the screens it passes
 * through. Run: mvn -q test -Dtest=StartApp
 */
package jp.valdavel.absolutesocks.device;

import com.badlogic.gdx.backends.android.Device;

import jp.valdavel.absolutesocks.screen.GameScreen;
import jp.valdavel.absolutesocks.screen.ScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        final Device device = new Device().start();
        GameScreen shown = null;
        final long end = System.nanoTime() + 6_000_000_000L;
        while (System.nanoTime() < end) {
            device.frame();
            final GameScreen active = ScreenManager.getInstance().getActiveScreen();
            if (active != shown) {
                System.out.println("Screen: " + active);
                shown = active;
            }
        }
        device.destroy();
    }
}
