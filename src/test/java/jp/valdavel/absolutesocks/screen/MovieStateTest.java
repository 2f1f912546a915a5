/*
 * Checks that a pause writes the movie or tutorial screen's state to socks.state and that a resume
 * restores it, either onto the live screen or, after purge, through LoadingScreen with the rebuilt
 * argument array. The file holds version 1 and the screen ordinal, then the movie metadata, the
 * frame and either a mode ordinal or a step number. assertRefused feeds hand-made streams in the
 * same layout to restoreState, to confirm that out-of-range frames, modes and steps end in an
 * exception.
 */
package jp.valdavel.absolutesocks.screen;

import static jp.valdavel.absolutesocks.screen.MovieJobsTest.frame;
import static jp.valdavel.absolutesocks.screen.MovieJobsTest.load;
import static jp.valdavel.absolutesocks.screen.MovieJobsTest.showMovie;
import static jp.valdavel.absolutesocks.screen.Screens.active;
import static jp.valdavel.absolutesocks.screen.Screens.field;
import static jp.valdavel.absolutesocks.screen.Screens.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.backends.android.Device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.StateHolder;
import jp.valdavel.absolutesocks.movie.MovieMetaData;
import jp.valdavel.absolutesocks.screen.tutorial.AbstractStep;
import jp.valdavel.absolutesocks.updater.MotionDrivenUpdater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovieStateTest {
    private final Device mDevice = new Device().start();

    @After
    public void tearDown() {
        mDevice.destroy();
    }

    /** The state that pause wrote, after the version and the screen. */
    private ObjectInputStream saved(final GameScreen screen) throws IOException {
        // Opens the file that the pause wrote in the app's files directory and checks its header;
        // the caller must close the returned stream.
        final ObjectInputStream state = new ObjectInputStream(new FileInputStream(
            new File(RuntimeEnvironment.getApplication().getFilesDir(), "socks.state")));
        assertEquals(1, state.readInt());
        assertEquals(screen.ordinal(), state.readInt());
        return state;
    }

    private LoadingScreen awaitLoading() {
        assertTrue(mDevice.until(() -> active() == GameScreen.LOADING, 3));
        return screen(GameScreen.LOADING);
    }

    /**
     * Writes the metadata followed by the given ints, the layout that pause writes, and expects
     * restoreState to throw IOException or ClassNotFoundException; returning normally fails the
     * test.
     */
    private static void assertRefused(final StateHolder screen, final int movie, final int... values) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                MovieMetaData.getMovie(movie).save(out);
                for (final int value : values) {
                    out.writeInt(value);
                }
            }
            screen.restoreState(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            fail("state accepted");
        }
        catch (final IOException | ClassNotFoundException expected) {
        }
    }

    @Test
    public void movieFrameAndModeSurvivePause() throws IOException {
        // Tilt 6 holds the frame in tilt mode, so frame 10 is still current when pause saves it.
        mDevice.tilt(6f);
        final MovieScreen movie = showMovie(mDevice, load(2), 10, ControlMode.TILT);
        mDevice.pause();
        try (ObjectInputStream state = saved(GameScreen.MOVIE)) {
            assertSame(MovieMetaData.getMovie(2), MovieMetaData.read(state));
            assertEquals(10, state.readInt());
            assertEquals(ControlMode.TILT.ordinal(), state.readInt());
        }
        // Changing the mode after the save shows that resume restores the saved TILT rather than
        // keeping the live value.
        movie.setMode(ControlMode.TOUCH);
        mDevice.resume();
        assertEquals(GameScreen.MOVIE, active());
        assertEquals(10, frame(movie));
        assertEquals(ControlMode.TILT, field(movie, "mControlMode"));
        // The restored mode brings its own updater type with it.
        assertTrue(field(movie, "mMovieUpdater") instanceof MotionDrivenUpdater);

        mDevice.pause();
        // Once purge has dropped the screen's movie, resume has to go through LoadingScreen, which
        // keeps the target screen, the metadata and {frame, mode} to hand on.
        movie.purge();
        mDevice.resume();
        final LoadingScreen loading = awaitLoading();
        assertEquals(GameScreen.MOVIE, field(loading, "mScreenTarget"));
        assertSame(MovieMetaData.getMovie(2), field(loading, "mMetaData"));
        assertArrayEquals(new Object[] { 10, ControlMode.TILT }, field(loading, "mArguments"));

        // Frame 48 is one past the last of 48 frames and -1 is below the first; mode value 4 is
        // one past the four modes visited by the mode cycle in MovieJobsTest.
        assertRefused(movie, 2, 48, 0);
        assertRefused(movie, 2, -1, 0);
        assertRefused(movie, 2, 5, 4);
    }

    @Test
    public void tutorialFrameAndStepSurvivePause() throws IOException {
        // Starts at frame 5 with step index 1, which selects steps[1].
        ScreenManager.getInstance().show(mDevice.graph(), GameScreen.TUTORIAL, load(0), new Object[] { 5, 1, ControlMode.TOUCH });
        final TutorialScreen tutorial = screen(GameScreen.TUTORIAL);
        final AbstractStep[] steps = field(tutorial, "mTutorialSteps");
        assertTrue(mDevice.until(() -> field(tutorial, "mTutorialStep") == steps[1], 5));
        mDevice.pause();
        try (ObjectInputStream state = saved(GameScreen.TUTORIAL)) {
            assertSame(MovieMetaData.getMovie(0), MovieMetaData.read(state));
            assertEquals(5, state.readInt());
            // mStepIndex holds the one-based number of the active step, 2 for steps[1], and that
            // number is what is saved.
            assertEquals(2, state.readInt());
        }
        mDevice.resume();
        assertTrue(mDevice.until(() -> field(tutorial, "mTutorialStep") == steps[1] && (int) field(tutorial, "mStepIndex") == 2, 5));
        assertEquals(5, frame(tutorial));

        mDevice.pause();
        tutorial.purge();
        mDevice.resume();
        final LoadingScreen loading = awaitLoading();
        assertEquals(GameScreen.TUTORIAL, field(loading, "mScreenTarget"));
        // The saved 2 is turned back into index 1 in the arguments, matching what was first passed
        // to show.
        assertArrayEquals(new Object[] { 5, 1, ControlMode.TOUCH }, field(loading, "mArguments"));

        // Frame 48 is out of range, and the step values 11 and -1 must be refused as well.
        assertRefused(tutorial, 0, 48, 1);
        assertRefused(tutorial, 0, 5, 11);
        assertRefused(tutorial, 0, 5, -1);
    }
}
