package jp.valdavel.absolutesocks.android;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.List;

import jp.valdavel.absolutesocks.AsynchronousCompletionListener;
import jp.valdavel.absolutesocks.MainActivity;

import org.json.JSONException;

/**
 * Handle the connection to the Google Play vending service and handle purchases.
 */
public class VendingServiceConnection implements ServiceConnection
{
	private static final String TAG = VendingServiceConnection.class.getSimpleName();

	/**
	 * Context.
	 */
	private Context mContext;
	
	/**
	 * Google Play billing service.
	 */
	private IInAppBillingService mService = null;

	/**
	 * Handle asynchronous completion of operations.
	 */
	private AsynchronousCompletionListener mListener;

	/**
	 * Identifier of the item whose purchase intent was started, or {@code null}.
	 */
	private String mPendingPurchase;
	
	/**
	 * Set up callback interface and Google Play vending service.
	 * @param context An Android context.
	 * @param listener Callback interface.
	 */
	public VendingServiceConnection(Context context, AsynchronousCompletionListener listener)
	{
		mContext = context;
		mListener = listener;
		mPendingPurchase = null;
	}
	
	/**
	 * Returns the pending purchase.
	 * @return Pending purchase.
	 */
	public String getPendingPurchase()
	{
		return mPendingPurchase;
	}

	/**
	 * When the service has been connected check for billing API v3 support and notify the
	 * listener with an {@code AsynchronousCompletionListener.Operation.VENDING_SERVICE_START}
	 * success or failure message.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Gdx.app.log(TAG, "onServiceConnected(" + name.getPackageName() + ")");
		mService = IInAppBillingService.Stub.asInterface(service);
		final String packageName = mContext.getPackageName();
		try
		{
			Gdx.app.log(TAG, "Vending service connected");
			final int response = mService.isBillingSupported(3, packageName, "inapp");
			if (response != 0)
			{
				Gdx.app.log(TAG, "Billing does not support API v3");
				mListener.asynchronousOperationCompleted(
					AsynchronousCompletionListener.Operation.VENDING_SERVICE_START, false);
				return;
			}
			Gdx.app.log(TAG, "Billing API v3 supported");
		}
		catch (RemoteException e)
		{
			Gdx.app.error(TAG, "Exception on initialisation", e);
			mListener.asynchronousOperationCompleted(
				AsynchronousCompletionListener.Operation.VENDING_SERVICE_START, false);
			return;
		}

		Gdx.app.log(TAG, "Manager initialised");
		mListener.asynchronousOperationCompleted(
			AsynchronousCompletionListener.Operation.VENDING_SERVICE_START, true);
	}

	/**
	 * Connection has been dropped.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Gdx.app.log(TAG, "onServiceDisconnected(" + name.getPackageName() + ")");
		mService = null;
	}
	
	/**
	 * Query all purchases belonging to this package, following continuation tokens until
	 * every page has been read.
	 * @return Either the list of purchases or {@code null} if a failure occurred.
	 */
	public List<PurchaseInformation> queryPurchases()
	{
		if (mService != null)
		{
			final List<PurchaseInformation> purchases = new ArrayList<PurchaseInformation>();
			String continuationToken = null;
			do
			{
				final Bundle items;
				try
				{
					items = mService.getPurchases(3, mContext.getPackageName(), "inapp", continuationToken);
				}
				catch (RemoteException exception)
				{
					Gdx.app.error(TAG, "IInAppBillingService.getPurchases failed", exception);
					return null;
				}
				final int responseCode = getResponseCode(items);
				if (responseCode != 0)
				{
					Gdx.app.error(TAG, "IInAppBillingservice.getPurchases returned: " + responseCode);
					return null;
				}
				if (items.containsKey("INAPP_PURCHASE_DATA_LIST") == false)
				{
					Gdx.app.error(TAG, "INAPP_PURCHASE_DATA not found in bundle");
					return null;
				}

				/* Parse the stored purchases and keep those belonging to this package. */
				for (final String data: items.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
				{
					final PurchaseInformation information;
					try
					{
						information = new PurchaseInformation(data);
					}
					catch (JSONException exception)
					{
						Gdx.app.error(TAG, "Invalid JSON data", exception);
						return null;
					}
					if (mContext.getPackageName().equals(information.getPackageName()))
					{
						purchases.add(information);
					}
				}
				
				/* Continue with the next page if a continuation token is present. */
				if (items.containsKey("INAPP_CONTINUATION_TOKEN"))
				{
					continuationToken = items.getString("INAPP_CONTINUATION_TOKEN");
				}
				else
				{
					continuationToken = null;
				}
			}
			while (continuationToken != null);
			return purchases;
		}
		return null;
	}

	/**
	 * Get result from a bundle.
	 * @param bundle Result bundle.
	 * @return Result code or -1 if it is missing.
	 */
	private int getResponseCode(Bundle bundle)
	{
		if (bundle.containsKey("RESPONSE_CODE") == false)
		{
			Gdx.app.error(TAG, "RESPONSE_CODE not found in bundle");
			return -1;
		}
		return bundle.getInt("RESPONSE_CODE");
	}

	/**
	 * Attempt to purchase an item. Failures are reported as
	 * {@code AsynchronousCompletionListener.Operation.PACK_PURCHASE} failure messages; on
	 * success the item is stored as the pending purchase.
	 * @param id Item identifier.
	 */
	public void purchaseItem(String id)
	{
		if (Gdx.app instanceof MainActivity)
		{
			final MainActivity activity = (MainActivity) Gdx.app;
			try
			{
				Gdx.app.log(TAG, "Attempting to purchase " + id);
				final Bundle buyIntentBundle =
					mService.getBuyIntent(3, mContext.getPackageName(), id, "inapp", null);
				final int responseCode = getResponseCode(buyIntentBundle);
				if (responseCode != 0)
				{
					/* Any non-zero response is treated as a failed purchase. */
					Gdx.app.error(TAG, "IInAppBillingservice.purchaseItem returned: " + responseCode);
					mListener.asynchronousOperationCompleted(
						AsynchronousCompletionListener.Operation.PACK_PURCHASE, id, false);
				}
				else
				{
					final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 9000,
						new Intent(), 0, 0, 0);
					mPendingPurchase = id;
				}
			}
			catch (IntentSender.SendIntentException exception)
			{
				Gdx.app.error(TAG, "Unable to send purchase intent", exception);
				mListener.asynchronousOperationCompleted(
					AsynchronousCompletionListener.Operation.PACK_PURCHASE, id, false);
				mPendingPurchase = null;
			}
			catch (RemoteException exception)
			{
				Gdx.app.error(TAG, "Unable to send purchase intent", exception);
				mListener.asynchronousOperationCompleted(
					AsynchronousCompletionListener.Operation.PACK_PURCHASE, id, false);
				mPendingPurchase = null;
			}
		}
	}

	/**
	 * Forward a purchase result to the listener as a
	 * {@code AsynchronousCompletionListener.Operation.PACK_PURCHASE} message.
	 * @param id Item identifier.
	 * @param didSucceed Whether adding the purchase succeeded or not.
	 */
	public void forwardPurchaseResult(String id, boolean didSucceed)
	{
		mListener.asynchronousOperationCompleted(
			AsynchronousCompletionListener.Operation.PACK_PURCHASE, id, didSucceed);
	}
}
