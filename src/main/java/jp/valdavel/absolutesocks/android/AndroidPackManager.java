package jp.valdavel.absolutesocks.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.valdavel.absolutesocks.platform.AbstractPackManager;

/**
 * Pack handling for Android.
 */
public class AndroidPackManager extends AbstractPackManager
{
	private final Context mContext;
	private VendingServiceConnection mService;

	/**
	 * Constructor sets up the context and Google Play vending service.
	 * @param context An Android context.
	 * @param service Connection to Google Play vending service.
	 */
	public AndroidPackManager(Context context, VendingServiceConnection service)
	{
		mContext = context;
		mService = service;
	}
	
	/**
	 * Get the IDs of all purchased items.
	 * @return IDs of all purchased items.
	 */
	@Override
	public List<String> queryPurchases()
	{
		final List<String> purchases = new ArrayList<String>();

		// the first pack is always available
		purchases.add("jp.valdavel.absolutesocks.pack000");
		
		final List<PurchaseInformation> information = mService.queryPurchases();
		if ((information != null) && (information.size() > 0))
		{
			final String packageName = mContext.getPackageName();
			for (final PurchaseInformation purchase: information)
			{
				if (packageName.equals(purchase.getPackageName()) &&
					purchase.getPurchaseState() == PurchaseInformation.PurchaseState.PURCHASED)
				{
					purchases.add(purchase.getProductId());
				}
			}
		}
		return purchases;
	}
	
	/* (non-Javadoc)
	 * @see jp.valdavel.absolutesocks.platform.AbstractPackManager#purchaseItem(java.lang.String)
	 */
	@Override
	public void purchaseItem(String id)
	{
		mService.purchaseItem(id);
	}
}
