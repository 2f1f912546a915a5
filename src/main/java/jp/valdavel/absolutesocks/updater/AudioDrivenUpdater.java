/*
 * A thread that posts one seek per lap, at about 60 Hz, to the render thread. The seek goes
 * forward by default and goes backward on Android when the microphone level over 1024 samples
 * exceeds 450. On other platforms it only steps forward.
 */
package jp.valdavel.absolutesocks.updater;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioRecorder;

import dagger.ObjectGraph;

import jp.valdavel.absolutesocks.movie.Seekable;

public class AudioDrivenUpdater extends AbstractMovieUpdater {

    private final short[] mSamples = new short[1024];
    protected AudioRecorder mRecorder;

    public AudioDrivenUpdater(ObjectGraph graph, Seekable seeker) {
        super(graph, seeker);

        // Microphone volume control.
        mRecorder = graph.get(AudioRecorder.class);
    }

    /**
     * Returns the standard deviation of the samples, so a constant offset does not count as
     * loudness. For {100, -100}, the mean is 0, the squared deviations sum to 20000, and the
     * result is √10000 = 100.
     */
    private float calculateRms(short[] samples) {
        long sum = 0;
        for (short sample : samples) {
            sum += sample;
        }
        float avg = (float) sum / samples.length;
        float meanSum = 0;
        for (short sample : samples) {
            meanSum += Math.pow(sample - avg, 2);
        }

        return (float) (Math.pow(meanSum / (samples.length), 0.5f));
    }

    @Override
    public void run() {
        super.run();

        long start;
        while (mRunning) {
            start = System.nanoTime();

            Runnable pick = mPostNext;
            if (Gdx.app.getType() == Application.ApplicationType.Android) {
                mRecorder.read(mSamples, 0, mSamples.length);
                if (calculateRms(mSamples) > 450) {
                    pick = mPostPrevious;
                }
            }
            // postRunnable runs the seek on the render thread rather than this updater thread.
            Gdx.app.postRunnable(pick);

            waitForNextFrame(start);
        }
    }
}
