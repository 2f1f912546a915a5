package jp.valdavel.absolutesocks.platform;

import com.badlogic.gdx.utils.Disposable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * @brief Generic licensing manager.
 * Implement this for your desired platform.
 */
public abstract class AbstractLicensingManager implements Disposable
{
    protected final ExecutorService mExecutionPool;

    /**
     * @brief Licensing manager status.
     */
    public static enum Status
    {
        UNKNOWN,
        ALLOWED,
        NOT_ALLOWED,
        ERROR
    }

    /**
     * @brief Constructor.
     */
    public AbstractLicensingManager()
    {
        // A cached pool creates threads on demand and reuses idle ones, so concurrent licence
        // checks do not queue behind each other. After dispose(), new submissions are rejected.
        mExecutionPool = Executors.newCachedThreadPool();
    }

    /** @see Disposable */
    @Override
    public void dispose()
    {
        // Terminate the execution pool
        mExecutionPool.shutdown();
    }

    /**
     * @brief This method validates a user's license.
     * @return License status.
     */
    public abstract Future<Status> checkLicence();
}
