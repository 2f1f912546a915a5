/*
 * Walks the tutorial through its ten steps in order, producing each step's input through the
 * Device: drags, mode taps, tilt, microphone values and the share button. awaitStep confirms the
 * one-based mStepIndex, the active step object and its text before any input, and drive repeats an
 * action frame by frame until the index changes, failing after 20 seconds of wall time. The test
 * ends by exiting to the menu and checking that the screen no longer holds the movie.
 */
package jp.valdavel.absolutesocks.screen;

import static jp.valdavel.absolutesocks.screen.MovieJobsTest.FRAMES;
import static jp.valdavel.absolutesocks.screen.MovieJobsTest.frame;
import static jp.valdavel.absolutesocks.screen.MovieJobsTest.load;
import static jp.valdavel.absolutesocks.screen.MovieJobsTest.text;
import static jp.valdavel.absolutesocks.screen.Screens.active;
import static jp.valdavel.absolutesocks.screen.Screens.field;
import static jp.valdavel.absolutesocks.screen.Screens.screen;
import static jp.valdavel.absolutesocks.screen.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.Device;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.screen.movie.ScreenControls;
import jp.valdavel.absolutesocks.screen.tutorial.AbstractStep;
import jp.valdavel.absolutesocks.screen.tutorial.DescriptionTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialJobTest {
    private final Device mDevice = new Device().start();
    /**
     * Set at the start of the test, before any helper reads it.
     */
    private TutorialScreen mTutorial;

    @After
    public void tearDown() {
        mDevice.destroy();
    }

    private int step() {
        return field(mTutorial, "mStepIndex");
    }

    /** Waits until the step of the given number (one-based) is active and shows its text. */
    private void awaitStep(final int number, final String description) {
        final AbstractStep[] steps = field(mTutorial, "mTutorialSteps");
        // mStepIndex is one-based and mTutorialSteps is zero-based, hence number - 1.
        assertTrue("step " + number, mDevice.until(() -> step() == number
            && field(mTutorial, "mTutorialStep") == steps[number - 1], 15));
        final DescriptionTable table = field(mTutorial, "mDescriptionTable");
        assertEquals(description, text(table, "mDescriptionEn"));
    }

    /** Frames until the step moves on, calling the given action before each frame. */
    private void drive(final int number, final Runnable action) {
        final BooleanSupplier moved = () -> step() != number;
        // The deadline uses the monotonic nano clock, so it bounds the wall time whatever the
        // frame rate.
        final long end = System.nanoTime() + 20_000_000_000L;
        while (!moved.getAsBoolean() && System.nanoTime() < end) {
            action.run();
            mDevice.frame();
        }
        assertTrue("step " + number + " did not finish", moved.getAsBoolean());
    }

    /** Drags up and down over the movie area, about one frame per move. */
    private void dragUntilDone(final int number) {
        // Each array holds x, y pairs: x is always 300, y runs 20, 90, up to 650 going down and
        // 650, 580, down to 20 going up, ten points 70 px apart.
        final float[] down = new float[20];
        final float[] up = new float[20];
        for (int i = 0; i < 10; i++) {
            down[2 * i] = up[2 * i] = 300;
            down[2 * i + 1] = 20 + 70 * i;
            up[2 * i + 1] = 650 - 70 * i;
        }
        // A one-element array so that the lambda can flip the direction between calls.
        final boolean[] goingDown = { true };
        drive(number, () -> {
            mDevice.drag(goingDown[0] ? down : up);
            goingDown[0] = !goingDown[0];
        });
    }

    @Test
    public void tenStepsInOrderThenMenu() throws IOException {
        // Arguments {frame 0, step index 0, TOUCH} start the tutorial at its first step.
        ScreenManager.getInstance().show(mDevice.graph(), GameScreen.TUTORIAL, load(0), new Object[] { 0, 0, ControlMode.TOUCH });
        mTutorial = screen(GameScreen.TUTORIAL);
        assertTrue(Gdx.app.getPreferences("AbsoluteSocks").getBoolean("TutorialShown", false));
        final ScreenControls controls = field(mTutorial, "mControls");

        awaitStep(1, "Drag up and down on the screen to move through the movie.");
        // During step 1 a mode tap must leave the mode at TOUCH and the close tap must leave the
        // controls shown.
        tap(mDevice, field(controls, "mModeIcon"));
        tap(mDevice, field(controls, "mCloseImage"));
        assertEquals(ControlMode.TOUCH, field(mTutorial, "mControlMode"));
        assertTrue(((Actor) field(controls, "mModeIcon")).isVisible());
        dragUntilDone(1);

        awaitStep(2, "Tap the mode button to switch the control mode.");
        // The tap is repeated every frame until the step accepts one.
        drive(2, () -> tap(mDevice, field(controls, "mModeIcon")));

        awaitStep(3, "In automatic mode the movie plays by itself. Touch the screen to hold it.");
        // Step 3 finishes with no input while the movie plays in AUTOMATIC.
        drive(3, () -> { });
        assertEquals(ControlMode.AUTOMATIC, field(mTutorial, "mControlMode"));

        awaitStep(4, "Tap the mode button to switch the control mode.");
        drive(4, () -> tap(mDevice, field(controls, "mModeIcon")));

        awaitStep(5, "Tilt your device forwards and backwards to move the movie.");
        drive(5, () -> {
            // Tilt 0 at the first frame sends the movie forward and 9.8 at the last sends it back,
            // so it is driven across the whole movie in both directions.
            if (frame(mTutorial) == 0) {
                mDevice.tilt(0f);
            }
            else if (frame(mTutorial) == FRAMES - 1) {
                mDevice.tilt(9.8f);
            }
        });

        awaitStep(6, "Tap the mode button to switch the control mode.");
        // The value 100 is set before the switch so the audio mode starts by moving forward.
        mDevice.microphone(0, 100);
        drive(6, () -> tap(mDevice, field(controls, "mModeIcon")));

        awaitStep(7, "Make a loud sound to move the movie back.");
        drive(7, () -> {
            // 100 at the first frame moves forward and 3000 at the last moves back, matching the
            // directions the audio rule in MovieRulesTest checks.
            if (frame(mTutorial) == 0) {
                mDevice.microphone(0, 100);
            }
            else if (frame(mTutorial) == FRAMES - 1) {
                mDevice.microphone(0, 3000);
            }
        });

        awaitStep(8, "Drag again to find your favourite moment.");
        dragUntilDone(8);

        awaitStep(9, "Tap the share button to share this picture.");
        // The share tap comes first; drive then only runs frames until the step notices it.
        tap(mDevice, field(mTutorial, "mShareButton"));
        drive(9, () -> { });
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        awaitStep(10, "That is all! Tap exit to return to the menu.");
        tap(mDevice, field(controls, "mExitEn"));
        assertTrue(mDevice.until(() -> active() == GameScreen.MENU, 8));
        // Exiting must leave the screen without a movie.
        assertSame(null, field(mTutorial, "mMovie"));
    }
}
