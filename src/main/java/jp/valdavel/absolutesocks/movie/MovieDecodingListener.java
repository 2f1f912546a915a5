package jp.valdavel.absolutesocks.movie;

/**
 * @brief Movie decoding listener.
 */
public interface MovieDecodingListener
{
    /** @name Actions */
    /** @{ */
    /**
     * @brief Called after each decoded frame.
     * @param framesDecoded Zero-based index of the frame just decoded.
     * @param maxFrames Frame count of the movie.
     * @return False to cancel the decoding.
     */
    public boolean frameDecoded(final int framesDecoded, final int maxFrames);

    /**
     * @brief Called when the movie loading completes.
     * @param movie Loaded movie object.
     */
    public void movieDecoded(final Movie movie);

    /**
     * @brief Called when the movie loading gets cancelled.
     */
    public void loadingCancelled();
    /** @} */
}
