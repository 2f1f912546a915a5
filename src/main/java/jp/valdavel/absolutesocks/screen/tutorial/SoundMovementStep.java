/*
 * Tutorial step that puts the screen in audio control and finishes after enough up frames or when
 * a timeout in seconds expires, whichever comes first. prepare clears all pending tasks on the
 * global libGDX Timer, sets this class's active flag and builds a fresh task, which
 * tutorialStepReady schedules. A frame counts only while active, with the task absent or reporting
 * isScheduled, and on an up frame. Either finishing path clears the timer and drops the flag, so
 * the other cannot report again.
 */
package jp.valdavel.absolutesocks.screen.tutorial;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Timer;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.screen.TutorialScreen;

public class SoundMovementStep extends AbstractMovementStep implements TimerTask.TutorialTimerTaskListener {

    private final String mDescription;
    private final int mFramesThreshold;
    private final int mSecondsTimeout;
    private TimerTask mTimerTask;
    private int mFramesShown;
    private boolean mActive;

    public SoundMovementStep(TutorialScreen screen, TutorialStepListener listener, String description, int frames, int timeout) {
        super(screen, listener);
        this.mDescription = description;
        this.mSecondsTimeout = timeout;
        this.mFramesThreshold = frames;
        mTimerTask = null;
    }

    @Override
    public void timerTaskTimeOut() {
        if (mActive) {
            mActive = false;
            Timer.instance().clear();
            mListener.tutorialStepFinished(this);
        }
    }

    @Override
    public void prepare(Stage stage, Rectangle viewport, DescriptionTable description) {
        description.setText(mDescription);
        mFramesShown = 0;
        mStartAction.reset();
        Timer.instance().clear();
        mActive = true;
        mTimerTask = new TimerTask(this);
    }

    @Override
    public void tutorialStepReady() {
        mScreen.setControlMode(ControlMode.AUDIO);
        Timer.instance().scheduleTask(mTimerTask, mSecondsTimeout);
    }

    @Override
    public void newFrameShown(boolean isUpFrame) {
        if (mActive && (mTimerTask == null || mTimerTask.isScheduled()) && isUpFrame) {
            mFramesShown++;
            if (mFramesShown >= mFramesThreshold) {
                Timer.instance().clear();
                mListener.tutorialStepFinished(this);
                mActive = false;
            }
        }
    }

}
