package jp.valdavel.absolutesocks.movie;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.IOException;
import java.io.InputStream;

/**
 * @brief Movie header.
 */
public class MovieHeader
{
    private final int mWidth, mHeight, mFrames;

    /**
     * @brief Constructor.
     * @throws IOException
     */
    public MovieHeader(final String path) throws IOException
    {
        // Only the first 28 bytes are read. The stream is closed in finally, both on success and
        // when a check throws.
        final FileHandle handle = Gdx.files.internal(path);
        final InputStream is = handle.read();

        try {
            // Read and check the magic
            if (is.read() != 0x44 || is.read() != 0x4B ||
                    is.read() != 0x49 || is.read() != 0x46) {
                throw new IOException("Invalid movie magic!");
            }

            // Version
            if (readUint16(is) != 0) {
                throw new IOException("Unrecognised movie version!");
            }

            // Header length
            if (readUint16(is) < 32) {
                throw new IOException("Invalid movie header length!");
            }

            // Check the FourCC
            if (is.read() != 0x56 || is.read() != 0x50 ||
                    is.read() != 0x38 || is.read() != 0x30) {
                throw new IOException("Invalid movie FourCC!");
            }

            // Video size
            mWidth = (int) readUint16(is);
            mHeight = (int) readUint16(is);

            // Read the frame count
            if (is.skip(8L) != 8L) {
                throw new IOException("Cannot skip!");
            }
            mFrames = (int) readUint32(is);
        } finally {
            is.close();
        }
    }

    private long readUint32(final InputStream is) throws IOException
    {
        long result = is.read() | (is.read() << 8) | (is.read() << 16) | (is.read() << 24);
        if (result < 0L) {
            result |= 0x100000000L;
        }
        return result;
    }

    /**
     * Little-endian: the bytes 0x80, 0x02 give 0x0280 = 640. The range is 0 to 65535.
     */
    private long readUint16(final InputStream is) throws IOException
    {
        return is.read() | (is.read() << 8);
    }

    /** @name Getters */
    /** @{ */
    /**
     * @brief Get the movie width.
     * @return Return the movie width in pixels.
     */
    public int getWidth()
    {
        return mWidth;
    }
    /**
     * @brief Get the movie height.
     * @return Return the movie height in pixels.
     */
    public int getHeight()
    {
        return mHeight;
    }
    /**
     * @brief Get the frame count.
     * @return Return the frame count.
     */
    public int getFrames()
    {
        return mFrames;
    }
    /** @} */
}
