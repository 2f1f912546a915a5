/*
 * A thread that, at about 60 Hz, reads the accelerometer's Z axis and posts a seek to the render
 * thread based on tilt.
 */
package jp.valdavel.absolutesocks.updater;

import com.badlogic.gdx.Gdx;

import dagger.ObjectGraph;

import jp.valdavel.absolutesocks.movie.Seekable;

public class MotionDrivenUpdater extends AbstractMovieUpdater {

    public MotionDrivenUpdater(ObjectGraph graph, Seekable seeker) {
        super(graph, seeker);
    }

    @Override
    public void run() {
        super.run();

        long start;

        while (mRunning) {
            start = System.nanoTime();

            // Process sensors.
            float z = Gdx.input.getAccelerometerZ();
            // With z = 10 the movie seeks back, with z = 1 it seeks forward, and with z = 5
            // neither seek is posted.
            if (z > 9) {
                Gdx.app.postRunnable(mPostPrevious);
            }
            if (z < 3) {
                Gdx.app.postRunnable(mPostNext);
            }

            // Wait for next frame.
            waitForNextFrame(start);
        }
    }
}
