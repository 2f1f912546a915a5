/*
 * Robolectric tests of the menu screen driven by taps and keys. They cover browsing the owned
 * socks with wrap-around and leaving with back, and buying the pack through the store's purchase
 * flow. They also cover starting the tutorial or a movie through LoadingScreen, and visiting the
 * licence screen. Helpers start the Device and wait for the menu, read label text from private
 * fields and check what is shown for a sock. They also replay the store's answer through
 * onActivityResult, with pause and resume around it.
 */
package jp.valdavel.absolutesocks.screen;

import static jp.valdavel.absolutesocks.screen.Screens.active;
import static jp.valdavel.absolutesocks.screen.Screens.field;
import static jp.valdavel.absolutesocks.screen.Screens.screen;
import static jp.valdavel.absolutesocks.screen.Screens.tap;
import static jp.valdavel.absolutesocks.screen.Screens.waitReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.Device;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import jp.valdavel.absolutesocks.movie.MovieMetaData;
import jp.valdavel.absolutesocks.screen.menu.ScreenControls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    private final Device mDevice = new Device();

    @After
    public void tearDown() {
        mDevice.destroy();
    }

    private MenuScreen startMenu() {
        mDevice.start();
        waitReady(mDevice, GameScreen.MENU);
        return screen(GameScreen.MENU);
    }

    private static String text(final Object owner, final String label) {
        return ((Label) field(owner, label)).getText().toString();
    }

    private static void assertSock(final ScreenControls controls, final int id) {
        assertEquals(id, controls.getCurrentSockId());
        final MovieMetaData movie = MovieMetaData.getMovie(id);
        assertEquals(movie.getJapaneseName(), text(controls, "mDescriptionJa"));
        // split("") yields single characters, so the English name and the number label are spaced
        // out with two spaces between characters. The number is id + 1, so sock 0 shows "No. 1".
        assertEquals(String.join("  ", movie.getEnglishName().split("")), text(controls, "mDescriptionEn"));
        assertEquals(String.join("  ", ("No. " + (id + 1)).split("")), text(controls, "mSocksIdLabel"));
    }

    private boolean stageTakesInput(final MenuScreen menu) {
        final InputMultiplexer input = field(menu, "mInputMultiplexer");
        // The stage is in the multiplexer only while the menu takes input. Starting a purchase
        // removes it, and the store's answer puts it back.
        return input.getProcessors().contains(field(menu, "mStage"), true);
    }

    /** The store's purchase UI: the activity pauses, gets the result and resumes. */
    private void storeAnswers(final int resultCode, final Intent data) {
        // The purchase flow must have launched an intent sender with request code 9000, the code
        // the result is then delivered with.
        assertEquals(9000, shadowOf(mDevice.activity).getLastIntentSenderRequest().requestCode);
        mDevice.pause();
        shadowOf(mDevice.activity).callOnActivityResult(9000, resultCode, data);
        mDevice.resume();
    }

    @Test
    public void browsesOwnedMoviesWrappingAndExits() {
        final MenuScreen menu = startMenu();
        final ScreenControls controls = field(menu, "mControls");
        assertSock(controls, 0);
        // Only socks 0 and 1 are owned at the start, so moving right from 1 or left from 0 wraps
        // round. The selectors and the D-pad keys move alike.
        tap(mDevice, field(menu, "mRightSelector"));
        assertSock(controls, 1);
        tap(mDevice, field(menu, "mRightSelector"));
        assertSock(controls, 0);
        tap(mDevice, field(menu, "mLeftSelector"));
        assertSock(controls, 1);
        mDevice.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSock(controls, 0);
        mDevice.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertSock(controls, 1);

        mDevice.key(KeyEvent.KEYCODE_BACK);
        // Back on the menu finishes the activity.
        assertTrue(mDevice.until(() -> mDevice.activity.isFinishing(), 3));
    }

    @Test
    public void offersPackCancelledThenBought() {
        final MenuScreen menu = startMenu();
        final ScreenControls controls = field(menu, "mControls");
        // Before the purchase, the pack thumbnail, the lock and the unlock button are all visible.
        for (final String shown : new String[] { "mPackThumbnail", "mLock", "mUnlockButton" }) {
            assertTrue(shown, ((Actor) field(menu, shown)).isVisible());
        }
        assertEquals("Unlock the blue and yellow socks!", text(menu, "mPackEn"));

        tap(mDevice, field(menu, "mUnlockButton"));
        assertFalse(stageTakesInput(menu));
        // A cancelled store answer gives input back to the stage but leaves the pack locked and
        // the selected sock unchanged.
        storeAnswers(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertTrue(stageTakesInput(menu));
        assertTrue(((Actor) field(menu, "mLock")).isVisible());
        assertSock(controls, 0);

        tap(mDevice, field(menu, "mPackThumbnail"));
        assertFalse(stageTakesInput(menu));
        // The pack is marked bought before the store answers OK, so the purchase query made after
        // that answer finds it.
        mDevice.billing.markBought("jp.valdavel.absolutesocks.pack001");
        storeAnswers(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        assertTrue(stageTakesInput(menu));
        assertEquals("You own every pack of socks!", text(menu, "mPackEn"));
        assertFalse(((Actor) field(menu, "mLock")).isVisible());
        assertFalse(((Actor) field(menu, "mUnlockButton")).isVisible());
        // After buying, sock 2, the pack's first sock, is selected, and browsing covers ids 0 to 3
        // before wrapping.
        assertSock(controls, 2);
        mDevice.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSock(controls, 3);
        mDevice.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSock(controls, 0);
    }

    /**
     * Waits for LoadingScreen and checks its target and movie. Then it waits until the refused
     * loading has returned to the menu.
     */
    private LoadingScreen awaitLoading(final GameScreen target, final int movie) {
        assertTrue(mDevice.until(() -> active() == GameScreen.LOADING, 5));
        final LoadingScreen loading = screen(GameScreen.LOADING);
        assertEquals(target, field(loading, "mScreenTarget"));
        assertEquals(MovieMetaData.getMovie(movie), field(loading, "mMetaData"));
        // The licence stand-in refuses: back to the menu after the fade
        waitReady(mDevice, GameScreen.MENU);
        return loading;
    }

    @Test
    public void selectsTutorialFirstThenMovieThroughRefusedLoading() {
        final MenuScreen menu = startMenu();
        final ScreenControls controls = field(menu, "mControls");
        // While the TutorialShown preference is unset, choosing a sock with up loads the tutorial
        // for it.
        mDevice.key(KeyEvent.KEYCODE_DPAD_UP);
        awaitLoading(GameScreen.TUTORIAL, 0);

        // With TutorialShown set in the AbsoluteSocks preferences, choosing a sock, here by
        // tapping its English description, loads the movie itself.
        final Preferences preferences = Gdx.app.getPreferences("AbsoluteSocks");
        preferences.putBoolean("TutorialShown", true);
        preferences.flush();
        mDevice.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        tap(mDevice, field(controls, "mDescriptionEn"));
        awaitLoading(GameScreen.MOVIE, 1);

        // Down loads the tutorial even after it has been shown.
        mDevice.key(KeyEvent.KEYCODE_DPAD_DOWN);
        awaitLoading(GameScreen.TUTORIAL, 1);
    }

    @Test
    public void licenceTextAndBackToMenu() {
        final MenuScreen menu = startMenu();
        tap(mDevice, field(menu, "mLicence"));
        waitReady(mDevice, GameScreen.LICENCE);
        final LicenceScreen licence = screen(GameScreen.LICENCE);
        // The licence screen shows licence.txt from the assets unchanged.
        assertEquals(Gdx.files.internal("licence.txt").readString(), text(licence, "mLicenceText"));
        tap(mDevice, field(licence, "mReturnJa"));
        waitReady(mDevice, GameScreen.MENU);

        tap(mDevice, field(menu, "mLicence"));
        // On the second visit the test waits only for LICENCE to become active, then leaves with
        // back instead of the return button.
        assertTrue(mDevice.until(() -> active() == GameScreen.LICENCE, 3));
        mDevice.key(KeyEvent.KEYCODE_BACK);
        waitReady(mDevice, GameScreen.MENU);
    }
}
