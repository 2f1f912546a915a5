/*
 * Checks the rules behind the movie controls without a movie screen: three updaters moving a
 * ten-frame Seekable, the description text chosen from a position fraction, and how the tutorial
 * treats an out-of-range step index. Sensor input is set through Device.tilt and
 * Device.microphone, and time passes through Device.frames, so each direction check runs a fixed
 * number of frames and compares the position afterwards. Each updater runs on its own thread, and
 * stop ends and joins it before the test returns so that it does not go on moving Position after
 * the Device is destroyed.
 */
package jp.valdavel.absolutesocks.screen;

import static jp.valdavel.absolutesocks.screen.MovieJobsTest.load;
import static jp.valdavel.absolutesocks.screen.MovieJobsTest.text;
import static jp.valdavel.absolutesocks.screen.Screens.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.backends.android.Device;

import java.io.IOException;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.Utilities;
import jp.valdavel.absolutesocks.movie.Seekable;
import jp.valdavel.absolutesocks.screen.movie.ScreenControls;
import jp.valdavel.absolutesocks.updater.AbstractMovieUpdater;
import jp.valdavel.absolutesocks.updater.AudioDrivenUpdater;
import jp.valdavel.absolutesocks.updater.MotionDrivenUpdater;
import jp.valdavel.absolutesocks.updater.TimerMovieUpdater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovieRulesTest {
    private final Device mDevice = new Device().start();

    @After
    public void tearDown() {
        mDevice.destroy();
    }

    /** A movie of ten frames that the updaters move through the app's frames. */
    private static class Position implements Seekable {
        /**
         * volatile because the updater thread writes it while the test thread reads it.
         */
        volatile int mFrame;

        @Override
        public boolean hasNext() {
            // Frames run from 0 to 9, giving the updaters a first and last frame to stop or turn
            // at.
            return mFrame < 9;
        }

        @Override
        public boolean hasPrevious() {
            return mFrame > 0;
        }

        @Override
        public void next() {
            mFrame++;
        }

        @Override
        public void previous() {
            mFrame--;
        }
    }

    /** Starts at frame 5 and tells which way the updater moves it within a few frames. */
    private int direction(final Position position) {
        // Steps posted before the change run first
        mDevice.frames(2);
        // Frame 5 leaves room to move either way, so one sign shows the direction.
        position.mFrame = 5;
        mDevice.frames(8);
        // Returns -1 if the position went back, 0 if it held, 1 if it went forward.
        return Integer.signum(position.mFrame - 5);
    }

    private static void stop(final AbstractMovieUpdater updater) {
        // end asks the updater to finish and safeJoin then joins its thread, so the test returns
        // only after that thread.
        updater.end();
        updater.safeJoin();
    }

    @Test
    public void timerPlaysToTheEndsHoldsThereAndPauses() {
        final Position position = new Position();
        final TimerMovieUpdater timer = new TimerMovieUpdater(mDevice.graph(), position);
        timer.start();
        // The timer plays forward to frame 9, holds there for a while, then plays back down to 0.
        assertTrue(mDevice.until(() -> position.mFrame == 9, 3));
        final long reached = System.nanoTime();
        assertTrue(mDevice.until(() -> position.mFrame == 8, 3));
        final long held = System.nanoTime() - reached;
        // About 36 updater frames of 16 ms
        assertTrue(held / 1e9 + " s", held > 450_000_000L && held < 2_000_000_000L);
        assertTrue(mDevice.until(() -> position.mFrame == 0, 3));

        timer.setPaused(true);
        // One frame lets the pause take effect before the frame is recorded, so a step already in
        // flight is not counted as movement.
        mDevice.frame();
        final int paused = position.mFrame;
        mDevice.frames(40);
        assertEquals(paused, position.mFrame);
        timer.setPaused(false);
        assertTrue(mDevice.until(() -> position.mFrame != paused, 3));
        stop(timer);
    }

    @Test
    public void loudSoundStepsBackQuietSteadyOrFlatForward() {
        // With a first argument of 0, a second argument of 460 must step back and 440 must step
        // forward.
        mDevice.microphone(0, 460);
        final Position position = new Position();
        final AudioDrivenUpdater audio = new AudioDrivenUpdater(mDevice.graph(), position);
        audio.start();
        assertEquals(-1, direction(position));
        mDevice.microphone(0, 440);
        assertEquals(1, direction(position));
        // A constant level is no sound
        mDevice.microphone(5000, 0);
        assertEquals(1, direction(position));
        stop(audio);
    }

    @Test
    public void tiltBandsStepBackHoldAndForward() {
        final Position position = new Position();
        final MotionDrivenUpdater motion = new MotionDrivenUpdater(mDevice.graph(), position);
        motion.start();
        // 9.5 must step back, 6 hold and 2.5 step forward; MovieStateTest sets 6 so that a
        // tilt-mode screen keeps its frame across a pause.
        mDevice.tilt(9.5f);
        assertEquals(-1, direction(position));
        mDevice.tilt(6f);
        assertEquals(0, direction(position));
        mDevice.tilt(2.5f);
        assertEquals(1, direction(position));
        stop(motion);
    }

    @Test
    public void descriptionRangesFromLengths() {
        final ScreenControls controls = new ScreenControls(null, Utilities.getTextureAtlas());
        // The fractions show the band edges: up to 0.33 gives the first text, 0.34 to 0.66 the
        // second, and 0.67 to 47/48 the last.
        final float[] positions = { 0f, 0.33f, 0.34f, 0.66f, 0.67f, 47f / 48f };
        final String[] texts = { "The sock goes on", "The sock goes on", "Halfway there", "Halfway there",
            "All the way on", "All the way on" };
        for (int i = 0; i < positions.length; i++) {
            controls.updateDescriptionLabel(positions[i]);
            assertEquals(texts[i], text(controls, "mDescriptionEn"));
        }
        controls.destroyFonts();
    }

    @Test
    public void tutorialStepIndexKeptInRange() throws IOException {
        final TutorialScreen tutorial = (TutorialScreen) GameScreen.TUTORIAL.getScreenInstance(mDevice.graph());
        // Pairs of requested and expected index: -3 becomes 0, 9 stays 9 and 10 becomes 0, so
        // out-of-range values go back to the start rather than to the nearest end.
        final int[][] steps = { { -3, 0 }, { 9, 9 }, { 10, 0 } };
        for (final int[] step : steps) {
            // Tutorial arguments are {frame, step index, mode}, one more than the movie screen
            // takes.
            tutorial.prepare(load(0), new Object[] { 0, step[0], ControlMode.TOUCH });
            assertEquals(step[1], (int) field(tutorial, "mStepIndex"));
        }
        tutorial.purge();
    }
}
