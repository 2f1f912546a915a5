/*
 * A libGDX Timer task that, when it fires, forwards the timeout to its listener's
 * timerTaskTimeOut; the timed tutorial steps use it.
 */
package jp.valdavel.absolutesocks.screen.tutorial;

import com.badlogic.gdx.utils.Timer;

public class TimerTask extends Timer.Task {
    private final TutorialTimerTaskListener mListener;

    public interface TutorialTimerTaskListener {
        void timerTaskTimeOut();
    }

    public TimerTask(TutorialTimerTaskListener listener) {
        this.mListener = listener;
    }

    @Override
    public void run() {
        mListener.timerTaskTimeOut();
    }
}
