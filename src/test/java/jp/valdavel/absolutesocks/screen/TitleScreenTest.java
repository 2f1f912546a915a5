/*
 * Checks that the title screen's background query leads to exactly one logo fade, added on the
 * render thread and only for the latest show. The test joins mTitleThread so that the query has
 * finished, then runs frames so that the render thread can take the result, and finally waits for
 * the title to hand on to the menu.
 */
package jp.valdavel.absolutesocks.screen;

import static jp.valdavel.absolutesocks.screen.Screens.active;
import static jp.valdavel.absolutesocks.screen.Screens.field;
import static jp.valdavel.absolutesocks.screen.Screens.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.backends.android.Device;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest {
    @Test
    public void queryResultFadesTheLogoOnTheRenderThreadOnceForTheLatestShow() throws InterruptedException {
        final Device device = new Device().start();
        final TitleScreen title = screen(GameScreen.TITLE);
        final Image logo = field(title, "mLogo");
        assertTrue(device.until(() -> field(title, "mTitleThread") != null, 3));
        // With no frame run since the join, the logo has no action yet, so the result is not
        // applied on the query thread.
        Screens.<Thread>field(title, "mTitleThread").join();
        assertEquals(0, logo.getActions().size);

        // Shown again before the render thread took that result: only the new query's fade runs
        ((Game) device.activity.getApplicationListener()).setScreen(title);
        // The frame begins the new show, whose query thread is then joined; the next frame lets
        // the render thread take its result.
        device.frame();
        Screens.<Thread>field(title, "mTitleThread").join();
        device.frame();
        // Exactly one action means the first show's pending result was dropped.
        assertEquals(1, logo.getActions().size);
        assertTrue(device.until(() -> active() == GameScreen.MENU, 10));
        device.destroy();
    }
}
