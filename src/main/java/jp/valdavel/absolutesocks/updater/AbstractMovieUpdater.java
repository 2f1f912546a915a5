package jp.valdavel.absolutesocks.updater;

import dagger.ObjectGraph;

import jp.valdavel.absolutesocks.movie.Seekable;

/**
 * Background thread that posts previous/next seeks to the application thread. Subclasses loop
 * while mRunning, paced by waitForNextFrame.
 */
public abstract class AbstractMovieUpdater extends Thread {
    protected final ObjectGraph mGraph;
    protected final Seekable mSeeker;

    protected final Runnable mPostPrevious;
    protected final Runnable mPostNext;

    protected volatile boolean mRunning;
    protected volatile boolean mPaused;
    protected boolean mJoinable;

    public AbstractMovieUpdater(ObjectGraph graph, final Seekable seeker) {
        mGraph = graph;
        mSeeker = seeker;

        // Built once so each loop iteration posts the same instances and allocates nothing.
        mPostPrevious = new Runnable() {
            @Override
            public void run() {
                seeker.previous();
            }
        };
        mPostNext = new Runnable() {
            @Override
            public void run() {
                seeker.next();
            }
        };

        mRunning = false;
        mPaused = false;
        mJoinable = false;
    }

    public void safeJoin() {
        // Interruption while waiting is ignored; the call then returns without the join
        // completing.
        if (mJoinable) {
            try {
                join();
            } catch (InterruptedException e) {
            }
        }
    }

    protected void waitForNextFrame(long elapsedNanos) {
        // Wait for next frame if too early
        waitForNextFrame(elapsedNanos, 16666700L);   // About 60 Hz in nano-seconds.
    }

    protected void waitForNextFrame(long elapsedNanos, long minimumLapNanos) {
        try {
            // Time already spent since elapsedNanos, e.g. 5 000 000 ns after 5 ms.
            long remaining = System.nanoTime() - elapsedNanos;
            long waitTime = minimumLapNanos - remaining;
            if (waitTime > 0) {
                // Integer division truncates: 11 666 700 ns left sleeps 11 ms.
                Thread.sleep(waitTime / 1000000);   // Sleep takes milliseconds
            }
        } catch (InterruptedException e) {
        }
    }

    @Override
    public synchronized void start() {
        // Set before the thread runs, so an end() that comes first still stops its loop.
        mRunning = true;
        super.start();
    }

    @Override
    public void run() {
        super.run();
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
    }

    public void end() {
        // Records whether the thread was started; loops exit at their next check of mRunning.
        mJoinable = mRunning;
        mRunning = false;
    }
}
