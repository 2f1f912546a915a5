package jp.valdavel.absolutesocks.platform;

/**
 * Handle external storage.
 */
public interface StorageHandler
{
    /**
     * @brief Delete cached data.
     */
    public void deleteCachedData();
}
