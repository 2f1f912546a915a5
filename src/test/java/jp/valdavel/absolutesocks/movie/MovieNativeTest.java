/*
 * Tests the native movie code from the socks library. Movie.loadMovie decodes every frame of an
 * IVF movie and reports progress to a MovieDecodingListener, which can cancel. getFrameData copies
 * one frame as RGB rows at a caller's stride, and BitmapUtils converts RGB rows to four-byte
 * pixels. Damaged data or a bad frame index raise IOException. setUp points Gdx.files at the
 * assets and loads the library before each test.
 */
package jp.valdavel.absolutesocks.movie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.utils.SharedLibraryLoader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.valdavel.absolutesocks.android.BitmapUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovieNativeTest {
    /**
     * Size and frame count of the movies loaded here; 160 × 3 = 480 bytes make one packed RGB row.
     */
    private static final int WIDTH = 160, HEIGHT = 90, FRAMES = 48;

    /** Records what the decoder reports; answers false once the index reaches mStopAt. */
    private static class Recorder implements MovieDecodingListener {
        final List<Integer> mIndices = new ArrayList<Integer>();
        final int mStopAt;
        Movie mDecoded;
        boolean mCancelled;

        Recorder(final int stopAt) {
            mStopAt = stopAt;
        }

        @Override
        public boolean frameDecoded(final int framesDecoded, final int maxFrames) {
            assertEquals(FRAMES, maxFrames);
            mIndices.add(framesDecoded);
            // Returning false asks the decoder to stop. With mStopAt at 5, indices 0 to 5 are
            // reported and the call for 5 is the first to answer false, so six indices are
            // recorded.
            return framesDecoded < mStopAt;
        }

        @Override
        public void movieDecoded(final Movie movie) {
            mDecoded = movie;
        }

        @Override
        public void loadingCancelled() {
            mCancelled = true;
        }
    }

    @Before
    public void setUp() {
        Gdx.files = new AndroidFiles(RuntimeEnvironment.getApplication().getAssets());
        new SharedLibraryLoader().load("socks");
    }

    /**
     * Loads a movie by id from the assets; a null listener is passed straight to loadMovie.
     */
    private static Movie load(final int id, final MovieDecodingListener listener) throws IOException {
        final MovieMetaData metaData = MovieMetaData.getMovie(id);
        return Movie.loadMovie(Gdx.files.internal(metaData.getFileName()).readBytes(), metaData, listener);
    }

    private static void assertPixel(final ByteBuffer frame, final int stride, final int x, final int y, final int... rgb) {
        for (int c = 0; c < 3; c++) {
            // Pixels are 3 bytes each and rows sit stride bytes apart. Each channel may be off by
            // up to 12 from the expected value.
            final int value = frame.get(y * stride + x * 3 + c) & 0xFF;
            assertTrue("channel " + c + " at " + x + "," + y + " is " + value, Math.abs(value - rgb[c]) <= 12);
        }
    }

    @Test
    public void decodesEveryFrameInOrderOrStopsWhenCancelled() throws IOException {
        final Recorder all = new Recorder(FRAMES);
        final Movie movie = load(0, all);
        assertEquals(FRAMES, all.mIndices.size());
        for (int i = 0; i < FRAMES; i++) {
            // Progress indices must run from 0 to 47 in order, without gaps or repeats.
            assertEquals(i, (int) all.mIndices.get(i));
        }
        assertTrue(all.mDecoded == movie && !all.mCancelled);
        // Both upload paths are called, with the last and the first frame; the test only requires
        // that they return without throwing.
        movie.loadFrameGL20(FRAMES - 1, 1, 2);
        movie.loadFrameGL11(0, 3);
        movie.dispose();
        // A second dispose of the same movie must not fail.
        movie.dispose();

        final Recorder stopped = new Recorder(5);
        load(1, stopped);
        assertEquals(6, stopped.mIndices.size());
        assertTrue(stopped.mCancelled);
        // A cancelled load calls loadingCancelled and never movieDecoded.
        assertNull(stopped.mDecoded);
    }

    @Test
    public void frameDataIsRgbAtTheGivenStride() throws IOException {
        final Movie movie = load(0, null);
        // The stride is 489 bytes, 9 more than a packed 480-byte row, so the frame comes out right
        // only if each row starts at its stride.
        final int stride = WIDTH * 3 + 9;
        final ByteBuffer frame = ByteBuffer.allocateDirect(stride * HEIGHT);
        // The red square starts at the top left and ends at the bottom right, on a grey ground.
        movie.getFrameData(0, frame, stride);
        // The points 25,25 and 135,75 fall inside the square in the first and last frames
        // respectively; the grey ground is 221 on every channel.
        assertPixel(frame, stride, 25, 25, 255, 0, 0);
        assertPixel(frame, stride, 135, 75, 221, 221, 221);
        movie.getFrameData(FRAMES - 1, frame, stride);
        assertPixel(frame, stride, 25, 25, 221, 221, 221);
        assertPixel(frame, stride, 135, 75, 255, 0, 0);
        movie.dispose();
    }

    @Test
    public void convertsRgbToAndroidArgbWithStrides() throws IOException {
        final ByteBuffer source = ByteBuffer.allocateDirect(16);
        source.put(new byte[] { 1, 2, 3, 4, 5, 6, 0, 0, 7, 8, 9, 10, 11, 12 });
        final ByteBuffer target = ByteBuffer.allocateDirect(24);
        // Source rows are 8 bytes apart: 6 bytes of pixels and 2 of padding. Target rows are 12
        // bytes apart: two 4-byte pixels and 4 of padding. Each RGB triple gains an alpha of 0xFF,
        // which prints as -1, and the target padding stays zero.
        BitmapUtils.convertToAndroidARGB(2, 2, source, 8, target, 12);
        final byte[] pixels = new byte[24];
        target.get(pixels);
        assertArrayEquals(new byte[] { 1, 2, 3, -1, 4, 5, 6, -1, 0, 0, 0, 0, 7, 8, 9, -1, 10, 11, 12, -1, 0, 0, 0, 0 },
                pixels);
    }

    @Test
    public void damagedDataAndBadIndexGiveIOException() throws IOException {
        final byte[] data = Gdx.files.internal(MovieMetaData.getMovie(2).getFileName()).readBytes();
        // truncated drops the last 40 bytes of movie 2 and damaged overwrites bytes 44 to 59 with
        // 0xFF. loadMovie must throw IOException for each of them.
        final byte[] truncated = new byte[data.length - 40];
        System.arraycopy(data, 0, truncated, 0, truncated.length);
        final byte[] damaged = data.clone();
        for (int i = 44; i < 60; i++) {
            damaged[i] = (byte) 0xFF;
        }
        for (final byte[] bad : new byte[][] { truncated, damaged }) {
            try {
                Movie.loadMovie(bad, MovieMetaData.getMovie(2), null);
                fail("damaged movie data was accepted");
            }
            catch (final IOException expected) {
            }
        }

        final Movie movie = load(2, null);
        try {
            // FRAMES is one past the last index, 47, so asking for that frame must throw
            // IOException.
            movie.getFrameData(FRAMES, ByteBuffer.allocateDirect(WIDTH * HEIGHT * 3), WIDTH * 3);
            fail("frame index out of range was accepted");
        }
        catch (final IOException expected) {
        }
        movie.dispose();
    }
}
