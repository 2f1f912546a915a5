package jp.valdavel.absolutesocks.platform;

import java.util.List;

import jp.valdavel.absolutesocks.AsynchronousCompletionListener;

/**
 * @brief Generic pack manager.
 * Implement this for your desired platform.
 */
public abstract class AbstractPackManager
{
    /**
     * Null until setListener is called.
     */
    protected AsynchronousCompletionListener mListener;
    
    /**
     * @brief Set the listener for communication.
     * @param listener Listener.
     */
    public void setListener(final AsynchronousCompletionListener listener)
    {
        mListener = listener;
    }
    
    /**
     * @brief Check if a purchase is present.
     * @param itemId InApp purchase SKU.
     * @return True if purchase is present.
     */
    public boolean isPurchasePresent(final String itemId)
    {
        // Calls queryPurchases() on every check. Matching uses String equality on the SKU.
        return queryPurchases().contains(itemId);
    }
    
    /**
     * @brief Notify listener of purchase completion.
     * @param itemId InApp purchase SKU.
     * @param state True if purchase is present.
     */
    public void sendPackPurchaseResult(final String itemId, final boolean state)
    {
        // setListener must be called first; with no listener this throws NullPointerException.
        mListener.asynchronousOperationCompleted(AsynchronousCompletionListener.Operation.PACK_PURCHASE, itemId, state);
    }

    /** @name Actions */
    /** @{ */
    /**
     * @brief Purchase an item.
     * @param itemId InApp purchase SKU.
     */
    public abstract void purchaseItem(final String itemId);
    /** @} */

    /** @name Queries */
    /** @{ */
    /**
     * @brief Query what has been purchased. 
     * @return List of purchased SKUs.
     */
    public abstract List<String> queryPurchases();
    /** @} */
}
