/*
 * Robolectric tests of LoadingScreen and of the saved state. They cover decode progress,
 * cancelling with back and handing a loaded movie to MovieScreen, and the default arguments
 * prepare fills in for each target. They also cover the socks.state file: written on pause, read
 * back on resume or on a fresh start, and dropped when its version or movie id is bad. Private
 * fields are read through the Screens helpers. showLoading switches screens through the
 * ScreenManager and then renders one frame.
 */
package jp.valdavel.absolutesocks.screen;

import static jp.valdavel.absolutesocks.screen.Screens.active;
import static jp.valdavel.absolutesocks.screen.Screens.field;
import static jp.valdavel.absolutesocks.screen.Screens.screen;
import static jp.valdavel.absolutesocks.screen.Screens.waitReady;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.Device;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import jp.valdavel.absolutesocks.AsynchronousCompletionListener.Operation;
import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.movie.Movie;
import jp.valdavel.absolutesocks.movie.MovieMetaData;
import jp.valdavel.absolutesocks.platform.AbstractLicensingManager.Status;
import jp.valdavel.absolutesocks.screen.menu.ScreenControls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingAndStateTest {
    /**
     * The state file in the application's files directory, read and written here directly as a
     * Java object stream.
     */
    private final File mStateFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "socks.state");
    /**
     * Not final, because tests that restart replace it with a newly started Device; tearDown
     * destroys whichever one is current.
     */
    private Device mDevice = new Device();

    @After
    public void tearDown() {
        mDevice.destroy();
    }

    private void showLoading(final Object... arguments) {
        ScreenManager.getInstance().show(mDevice.graph(), GameScreen.LOADING, arguments);
        mDevice.frame();
    }

    @Test
    public void decodeProgressCancelAndAllowedMovie() throws IOException, InterruptedException {
        mDevice.start();
        waitReady(mDevice, GameScreen.MENU);
        final MovieMetaData metaData = MovieMetaData.getMovie(1);
        showLoading(GameScreen.MOVIE, metaData);
        final LoadingScreen loading = screen(GameScreen.LOADING);
        // Waits for mContinueDecoding to become true, which shows that decoding of movie 1 has
        // begun.
        assertTrue(mDevice.until(() -> (Boolean) field(loading, "mContinueDecoding"), 3));
        // The refused check has reported; the progress below comes after it
        Screens.<Thread>field(loading, "mLoadingThread").join();
        // Calling the listener method directly reports progress 24 of 49; the answer true means
        // decoding goes on, and one frame later the label reads 50%.
        assertEquals(true, loading.asynchronousOperationCompleted(Operation.FRAME_DECODE, 24, 49));
        mDevice.frame();
        assertEquals("50%", ((Label) field(loading, "mProgress")).getText().toString());
        // Back cancels the loading. The next progress report is answered false, telling the
        // decoder to stop, and the screen returns to the menu.
        mDevice.key(KeyEvent.KEYCODE_BACK);
        assertEquals(false, loading.asynchronousOperationCompleted(Operation.FRAME_DECODE, 25, 49));
        waitReady(mDevice, GameScreen.MENU);

        // What an allowed check would hand on: the movie screen with the movie and the arguments
        final Movie movie = Movie.loadMovie(Gdx.files.internal(metaData.getFileName()).readBytes(), metaData, null);
        showLoading(GameScreen.MOVIE, metaData, 5, ControlMode.AUDIO);
        // Reported on the loading thread, the fade is left to the render thread
        final Thread loader = new Thread(() -> loading.asynchronousOperationCompleted(Operation.MOVIE_LOAD, Status.ALLOWED, movie));
        loader.start();
        loader.join();
        // Right after join mGroup has no actions yet, so the report only hands the fade over; the
        // frames run inside until then perform it and switch to MOVIE.
        assertEquals(0, Screens.<Group>field(loading, "mGroup").getActions().size);
        assertTrue(mDevice.until(() -> active() == GameScreen.MOVIE, 5));
        final MovieScreen movieScreen = screen(GameScreen.MOVIE);
        assertSame(movie, field(movieScreen, "mMovie"));
        // The extra arguments 5 and AUDIO arrive in MovieScreen as its current frame and control
        // mode.
        assertEquals(5, (int) field(movieScreen, "mCurrentFrame"));
        assertEquals(ControlMode.AUDIO, field(movieScreen, "mControlMode"));
    }

    @Test
    public void prepareArgumentsPerTarget() {
        mDevice.start();
        final LoadingScreen loading = (LoadingScreen) GameScreen.LOADING.getScreenInstance(mDevice.graph());
        final MovieMetaData metaData = MovieMetaData.getMovie(0);
        loading.prepare(GameScreen.MOVIE, metaData);
        // Without extras, a MOVIE target gets the last frame, 47 for the 48-frame movie 0, and
        // TOUCH.
        assertArrayEquals(new Object[] { 47, ControlMode.TOUCH }, field(loading, "mArguments"));
        loading.prepare(GameScreen.MOVIE, metaData, 5, ControlMode.TILT);
        assertArrayEquals(new Object[] { 5, ControlMode.TILT }, field(loading, "mArguments"));
        loading.prepare(GameScreen.TUTORIAL, metaData);
        // A TUTORIAL target with no extras gets the last frame 47, then 0, then TOUCH.
        assertArrayEquals(new Object[] { 47, 0, ControlMode.TOUCH }, field(loading, "mArguments"));
        loading.prepare(GameScreen.TUTORIAL, metaData, 5, 3);
        // The second tutorial value 3 comes back as 2, and in loadingStateComesBackOnCreate 4
        // comes back as 3, while 0 stays 0.
        assertArrayEquals(new Object[] { 5, 2, ControlMode.TOUCH }, field(loading, "mArguments"));
        loading.prepare(GameScreen.TUTORIAL, metaData, 5, 0);
        assertArrayEquals(new Object[] { 5, 0, ControlMode.TOUCH }, field(loading, "mArguments"));
        // This instance came straight from getScreenInstance and was never shown, so the test
        // disposes it itself.
        loading.dispose();
    }

    @Test
    public void pauseSavesMenuAndResumeRestoresIt() throws IOException {
        mDevice.start();
        waitReady(mDevice, GameScreen.MENU);
        mDevice.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        mDevice.pause();
        try (ObjectInputStream state = new ObjectInputStream(new FileInputStream(mStateFile))) {
            // The state holds three ints in this order: a version of 1, the active screen's
            // ordinal and the menu's sock id, which is 1 after one move right.
            assertEquals(1, state.readInt());
            assertEquals(GameScreen.MENU.ordinal(), state.readInt());
            assertEquals(1, state.readInt());
        }
        final ScreenControls controls = field(screen(GameScreen.MENU), "mControls");
        // Resetting the sock to 0 before resume shows that resume restores 1 from the file, not
        // the live value; resume also deletes the file.
        controls.setCurrentSockId(0);
        mDevice.resume();
        assertEquals(GameScreen.MENU, active());
        assertEquals(1, controls.getCurrentSockId());
        assertFalse(mStateFile.exists());
    }

    @Test
    public void loadingStateComesBackOnCreate() throws IOException {
        mDevice.start();
        showLoading(GameScreen.TUTORIAL, MovieMetaData.getMovie(3), 7, 4);
        mDevice.pause();
        // The saved bytes are copied out before destroy so that a fresh start can be given the
        // same state.
        final byte[] saved = Files.readAllBytes(mStateFile.toPath());
        mDevice.destroy();

        // dispose() took the files folder with the cached data
        mStateFile.getParentFile().mkdirs();
        Files.write(mStateFile.toPath(), saved);
        mDevice = new Device().start();
        assertEquals(GameScreen.LOADING, active());
        final LoadingScreen loading = screen(GameScreen.LOADING);
        assertEquals(GameScreen.TUTORIAL, field(loading, "mScreenTarget"));
        assertEquals(MovieMetaData.getMovie(3), field(loading, "mMetaData"));
        // The 4 passed in comes back as 3, the same lowering prepare applies in
        // prepareArgumentsPerTarget.
        assertArrayEquals(new Object[] { 7, 3, ControlMode.TOUCH }, field(loading, "mArguments"));
        assertFalse(mStateFile.exists());
    }

    /**
     * Writes a state file by hand in the layout pause uses (version, screen ordinal, movie id),
     * then starts a new Device on it. The current Device is destroyed first, and mkdirs recreates
     * the folder its dispose removes.
     */
    private void startWithState(final int version, final GameScreen screen, final int movie) throws IOException {
        mDevice.destroy();
        mStateFile.getParentFile().mkdirs();
        try (ObjectOutputStream state = new ObjectOutputStream(new FileOutputStream(mStateFile))) {
            state.writeInt(version);
            state.writeInt(screen.ordinal());
            state.writeInt(movie);
        }
        mDevice = new Device().start();
    }

    @Test
    public void badStateIsDroppedForTitle() throws IOException {
        mDevice.start();
        // Version 1 with a valid movie restores the menu. Version 2, or movie ids -1 and 5 with
        // four movies, fall back to the title screen, and for the bad ids the file is also
        // deleted.
        startWithState(1, GameScreen.MENU, 2);
        assertEquals(GameScreen.MENU, active());
        startWithState(2, GameScreen.MENU, 1);
        assertEquals(GameScreen.TITLE, active());
        for (final int movie : new int[] { -1, MovieMetaData.getMovies().size() + 1 }) {
            startWithState(1, GameScreen.MENU, movie);
            assertEquals(GameScreen.TITLE, active());
            assertFalse(mStateFile.exists());
        }
    }
}
