package jp.valdavel.absolutesocks.movie;

import com.badlogic.gdx.utils.Disposable;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * @brief Main movie class.
 */
public class Movie implements Disposable
{
    private final MovieMetaData mMetaData;
    private final int mWidth;
    private final int mHeight;

    /**
     * Native handles; zero means none is held. Both start at zero and are set back to zero after
     * every free().
     */
    private long mNativeMovie;
    private long mNativeFrame;

    /**
     * @brief Constructor.
     */
    private Movie(byte[] data, final MovieMetaData metaData, final MovieDecodingListener listener) throws IOException
    {
        // Initialise all values
        mMetaData = metaData;
        mNativeMovie = 0L;
        mNativeFrame = 0L;

        // Retrieve the frame size
        mWidth = mMetaData.getHeader().getWidth();
        // The frame size comes from the header read when the metadata was loaded, not from the
        // movie data passed in.
        mHeight = mMetaData.getHeader().getHeight();

        // Try loading the movie
        final boolean cancelled = !load(data, listener);
        // The listener runs on the constructing thread before loadMovie returns, and gets this
        // object with all fields already set. If load throws, neither callback runs.
        if (listener != null) {
            if (cancelled) {
                listener.loadingCancelled();
            } else {
                listener.movieDecoded(this);
            }
        }
    }

    /** @name Getters */
    /** @{ */
    /**
     * @brief Get the movie header.
     * @return An object belonging to the MovieHeader class.
     */
    public MovieHeader getHeader()
    {
        return mMetaData.getHeader();
    }
    /**
     * @brief Get the movie metadata.
     * @return An object belonging to the MovieMetaData class.
     */
    public MovieMetaData getMetaData()
    {
        return mMetaData;
    }
    /**
     * @brief Get the movie ID.
     * @return Movie ID.
     */
    public int getId()
    {
        return mMetaData.getId();
    }
    /** @} */

    /**
     * @brief Destructor.
     */
    @Override
    public void dispose()
    {
        // Locked so dispose() and the finalizer never run free() at the same time. free() runs
        // again from the finalizer after dispose(), when both handles are already zero.
        synchronized (this) {
            free();
            mNativeFrame = 0L;
            mNativeMovie = 0L;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        synchronized (this) {
            free();
            mNativeFrame = 0L;
            mNativeMovie = 0L;
        }
        super.finalize();
    }
    /**
     * @brief Create a new object of the Movie class.
     */
    public static final Movie loadMovie(final byte[] data, final MovieMetaData metaData, final MovieDecodingListener listener) throws IOException
    {
        // Loading happens inside the constructor, so this call blocks until load finishes or is
        // cancelled.
        return new Movie(data, metaData, listener);
    }

    /**
     * @brief Free the native backend.
     */
    private native void free();

    /**
     * @brief Load a movie from memory.
     * @param data Movie data.
     * @param listener Decoding listener.
     * @return False if loading was cancelled.
     */
    private native boolean load(byte[] data, MovieDecodingListener listener) throws IOException;

    /**
     * @brief Load the frame directly as an uncompressed RGB888 bitmap.
     * @param index Index of the frame to read (zero based).
     * @param dest Destination buffer (direct).
     * @param length Length of a row in the buffer, in bytes.
     */
    public native void getFrameData(int index, ByteBuffer dest, int length) throws IOException;

    /**
     * @brief Render the movie frame directly to an OpenGL ES 2.0 texture.
     * @param index Index of the frame to read (zero based).
     * @param yHandle Y texture handle.
     * @param uvHandle UV texture handle.
     */
    public native void loadFrameGL20(int index, int yHandle, int uvHandle) throws IOException;

    /**
     * @brief Render the movie frame directly to an OpenGL ES 1.1 compatible RGB888 texture.
     * @param index Index of the frame to read (zero based).
     * @param textureHandle RGB888 texture handle to render to.
     */
    public native void loadFrameGL11(int index, int textureHandle) throws IOException;
}
