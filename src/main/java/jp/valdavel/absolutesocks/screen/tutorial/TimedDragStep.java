/*
 * A drag tutorial step with a timeout that starts at the first frame shown, not when the step
 * becomes ready. The step ends when enough frames are shown or the timer fires, whichever comes
 * first. mActive makes that report happen once. enter applies the step's control mode, and disable
 * stops counting and clears the shared timer.
 */
package jp.valdavel.absolutesocks.screen.tutorial;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Timer;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.screen.TutorialScreen;

public class TimedDragStep extends AbstractDragStep implements TimerTask.TutorialTimerTaskListener {
    private static final String TAG = TimedDragStep.class.getSimpleName();

    private final int mSecondsTimeout;
    private final int mFramesThreshold;
    private TimerTask mTimerTask = null;
    private ControlMode mMode;
    private int mFramesShown;
    private boolean mActive = false;

    public TimedDragStep(TutorialScreen screen, String description, TutorialStepListener listener, int seconds, int frames, ControlMode mode) {
        super(screen, description, listener);

        mMode = mode;
        mSecondsTimeout = seconds;
        mFramesThreshold = frames;
    }

    @Override
    public void prepare(Stage stage, Rectangle bounds, DescriptionTable description) {
        Gdx.app.log(TAG, "prepare(stage, area = " + bounds + ", description)");

        super.prepare(stage, bounds, description);

        mFramesShown = 0;
        Timer.instance().clear();
        // The task object is reused across runs, so a pending timeout left from an earlier run is
        // cancelled here.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mActive = true;
    }

    @Override
    public void enter(Stage stage) {
        super.enter(stage);

        mScreen.setControlMode(mMode);
    }

    @Override
    public void newFrameShown(boolean backwards) {
        if (mActive) {
            if (mTimerTask == null) {
                // Created on the first counted frame and kept afterwards.
                mTimerTask = new TimerTask(this);
            }

            // Scheduling only when nothing is pending starts the countdown at the first counted
            // frame, and later frames do not restart it. With 5 seconds, the step ends 5 s after
            // that frame unless the threshold is reached first.
            if (!mTimerTask.isScheduled()) {
                Timer.instance().clear();
                Timer.instance().scheduleTask(mTimerTask, mSecondsTimeout);
            }

            // This count includes the frame that scheduled the timeout.
            if (++mFramesShown >= mFramesThreshold) {
                Timer.instance().clear();
                mListener.tutorialStepFinished(this);
                mActive = false;
            }
        }
    }

    @Override
    public void tutorialStepReady() {
        Gdx.app.log(TAG, "tutorialStepReady()");
    }

    @Override
    public void tutorialStepLeft() {
        Gdx.app.log(TAG, "tutorialStepLeft()");
        mListener.tutorialStepLeft(this);
    }

    @Override
    public void timerTaskTimeOut() {
        Gdx.app.log(TAG, "timerTaskTimeOut()");
        if (mActive) {
            mActive = false;
            Timer.instance().clear();
            mListener.tutorialStepFinished(this);
        }
    }

    @Override
    public void disable() {
        Gdx.app.log(TAG, "disable()");

        super.disable();

        // Frames or timeouts arriving after disable are then ignored.
        mActive = false;
        Timer.instance().clear();
    }
}
