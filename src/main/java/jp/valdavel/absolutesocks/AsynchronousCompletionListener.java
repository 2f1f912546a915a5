package jp.valdavel.absolutesocks;

/**
 * Indicates that an asynchronous operation has completed.
 */
public interface AsynchronousCompletionListener {
    /** Known operations. */
    public static enum Operation {
        LICENSING_MANAGER_START,
        FRAME_DECODE,
        MOVIE_LOAD,
        VENDING_SERVICE_START,
        PURCHASE_DATA_LOAD,
        PACK_PURCHASE
    }

    /**
     * Indicates that an asynchronous operation has completed.
     * @param operation Operation type.
     * @param values Operation-specific arguments.
     * @return Any object which is necessary.
     */
    Object asynchronousOperationCompleted(Operation operation, Object... values);
}
