package jp.valdavel.absolutesocks.movie;

/**
 * @brief Interface for seekable objects.
 */
public interface Seekable
{
    /**
     * @brief Check whether there is a next option.
     * @return True if there is a next option.
     */
    public boolean hasNext();

    /**
     * @brief Check whether there is a previous option.
     * @return True if there is a previous option.
     */
    public boolean hasPrevious();

    /**
     * @brief Next option.
     */
    public void next();

    /**
     * @brief Previous option.
     */
    public void previous();
}
