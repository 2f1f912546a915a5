package jp.valdavel.absolutesocks.movie;

/**
 * @brief Movie decoding listener.
 */
public interface MovieDecodingListener
{
    /** @name Actions */
    /** @{ */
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
