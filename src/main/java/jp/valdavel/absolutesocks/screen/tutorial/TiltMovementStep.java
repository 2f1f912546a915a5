/*
 * A tutorial step that ends when enough movie frames are shown in tilt mode or when a timeout
 * passes, whichever comes first. prepare resets the frame count, clears the shared timer and
 * builds a fresh TimerTask. tutorialStepReady switches to tilt and schedules it. mActive ensures
 * the step reports finished at most once per prepare.
 */
package jp.valdavel.absolutesocks.screen.tutorial;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Timer;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.screen.TutorialScreen;

public class TiltMovementStep extends AbstractMovementStep implements TimerTask.TutorialTimerTaskListener {
    private final String mDescription;
    private final int mFramesThreshold;
    private final int mSecondsTimeout;

    private TimerTask mTimerTask;
    private int mFramesShown;
    private boolean mActive;

    public TiltMovementStep(TutorialScreen screen, TutorialStepListener listener, String description, int frames, int seconds) {
        super(screen, listener);

        this.mDescription = description;
        this.mFramesThreshold = frames;
        this.mSecondsTimeout = seconds;

        mTimerTask = null;
    }

    @Override
    public void prepare(Stage stage, Rectangle bounds, DescriptionTable description) {
        description.setText(mDescription);
        
        mFramesShown = 0;
        mStartAction.reset();

        // Clearing the default Timer cancels every task on it, including those of other steps.
        Timer.instance().clear();
        mActive = true;
        mTimerTask = new TimerTask(this);
    }

    @Override
    public void tutorialStepReady() {
        mScreen.setControlMode(ControlMode.TILT);
        Timer.instance().scheduleTask(mTimerTask, mSecondsTimeout);
    }

    @Override
    public void newFrameShown(boolean backwards) {
        // Frames count only while the timeout is pending. Frames shown between prepare and
        // tutorialStepReady are ignored, because the new task is not yet scheduled.
        if (mActive && (mTimerTask == null || mTimerTask.isScheduled())) {
            // For example, with a threshold of 30, the 30th counted frame finishes the step and
            // cancels the timeout.
            if (++mFramesShown >= mFramesThreshold) {
                Timer.instance().clear();
                mListener.tutorialStepFinished(this);
                mActive = false;
            }
        }
    }

    @Override
    public void timerTaskTimeOut() {
        if (mActive) {
            mActive = false;
            Timer.instance().clear();
            mListener.tutorialStepFinished(this);
        }
    }
}
