/*
 * A thread that plays the movie forward to its end and then backward to its start, over and over,
 * with one seek per lap at about 60 Hz and a pause at each end.
 */
package jp.valdavel.absolutesocks.updater;

import com.badlogic.gdx.Gdx;

import dagger.ObjectGraph;

import jp.valdavel.absolutesocks.movie.Seekable;

public class TimerMovieUpdater extends AbstractMovieUpdater {

    /**
     * True while stepping backward with previous(), false while stepping forward.
     */
    private boolean mGoingUp;

    public TimerMovieUpdater(ObjectGraph graph, Seekable seeker) {
        super(graph, seeker);

        mGoingUp = false;
    }

    @Override
    public void run() {
        super.run();

        // Play frames back and forth, pausing at each end
        long start;

        int delay = 0;

        while (mRunning) {
            start = System.nanoTime();
            // While paused, no seek is posted and delay stays frozen.
            if (!mPaused) {
                if (mGoingUp) {
                    if (mSeeker.hasPrevious()) {
                        // delay is 0 while moving, so each lap posts a seek. After a turn it is
                        // 36: the next 36 laps post nothing and the 37th seeks, a pause of about
                        // 0.6 s.
                        if (--delay < 0) {
                            Gdx.app.postRunnable(mPostPrevious);
                            delay = 0;
                        }
                    } else {
                        mGoingUp = false;
                        delay = 36;
                    }
                } else {
                    if (mSeeker.hasNext()) {
                        if (--delay < 0) {
                            Gdx.app.postRunnable(mPostNext);
                            delay = 0;
                        }
                    } else {
                        mGoingUp = true;
                        delay = 36;
                    }
                }
            }

            waitForNextFrame(start);
        }
    }
}
