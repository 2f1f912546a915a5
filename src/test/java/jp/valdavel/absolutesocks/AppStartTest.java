/*
 * Robolectric tests of application start-up. A started Device shows the title screen first and
 * reaches the menu no sooner than three seconds later. A second start after a full destroy shows
 * the title screen again. The activity finishes when started without the store, or when billing
 * answers response code 3.
 */
package jp.valdavel.absolutesocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.backends.android.Device;

import jp.valdavel.absolutesocks.screen.GameScreen;
import jp.valdavel.absolutesocks.screen.ScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Reads the screen that the ScreenManager singleton currently marks active.
     */
    private static GameScreen active() {
        return ScreenManager.getInstance().getActiveScreen();
    }

    @Test
    public void startShowsTitleThenMenuAfterThreeSeconds() {
        final Device device = new Device().start();
        final long start = System.nanoTime();
        assertEquals(GameScreen.TITLE, active());
        assertTrue(device.until(() -> active() == GameScreen.MENU, 10));
        // Time is measured from just after start returned, so 3_000_000_000 ns, three seconds, is
        // a lower bound on the title's display time.
        assertTrue(System.nanoTime() - start >= 3_000_000_000L);
        assertFalse(device.activity.isFinishing());
        device.destroy();
    }

    @Test
    public void startAfterDisposeShowsTitleAgain() {
        new Device().start().destroy();
        final Device device = new Device().start();
        final Game game = (Game) device.activity.getApplicationListener();
        // Checks identity, not equality: after the first run was destroyed, the game must display
        // the very instance the manager holds for TITLE.
        assertSame(ScreenManager.getInstance().getScreen(GameScreen.TITLE), game.getScreen());
        device.destroy();
    }

    @Test
    public void closesWithoutBillingServiceOrApi3() {
        assertTrue(new Device().startWithoutStore().activity.isFinishing());

        final Device refused = new Device();
        refused.billing.setResponseCode(3);
        assertTrue(refused.start().activity.isFinishing());
    }
}
