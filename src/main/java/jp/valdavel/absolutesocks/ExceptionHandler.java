package jp.valdavel.absolutesocks;

import com.badlogic.gdx.Gdx;

/**
 * System exception handler. Logs and passes on to the previous handler.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = ExceptionHandler.class.getSimpleName();

    /** Previous handler. */
    private final Thread.UncaughtExceptionHandler mOldHandler;

    /**
     * Create.
     */
    ExceptionHandler() {
        mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        Gdx.app.error(TAG, "Uncaught exception!", throwable);
        mOldHandler.uncaughtException(thread, throwable);
    }
}
