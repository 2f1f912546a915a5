package jp.valdavel.absolutesocks.android;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase information for a single Android In-app Billing API purchase.
 */
public class PurchaseInformation
{
	/**
	 * Purchase state.
	 */
	public static enum PurchaseState
	{
		PURCHASED,
		CANCELLED,
		REFUNDED,
		UNKNOWN
	}
	
	/**
	 * The order identifier.
	 */
	private final String mOrderId;
	
	/**
	 * The Android package name of the application that made the purchase.
	 */
	private final String mPackageName;
	
	/**
	 * Product ID of the purchased item.
	 */
	private final String mProductId;
	
	/**
	 * The time the product was purchased.
	 */
	private final Date mPurchaseTime;
	
	/**
	 * Purchase state.
	 */
	private final PurchaseState mPurchaseState;
	
	/** 
	 * Developer payload, or an empty string if none was given.
	 */
	private final String mDeveloperPayload;
	
	/**
	 * Purchase token.
	 */
	private final String mPurchaseToken;
	
	/**
	 * Construct purchase information from serialised JSON data.
	 * @param data A JSON string representing a purchase.
	 * @throws JSONException On parse errors.
	 */
	public PurchaseInformation(String data) throws JSONException
	{
		final JSONObject jsonObject = new JSONObject(data); 
		mOrderId = jsonObject.getString("orderId");
		mPackageName = jsonObject.getString("packageName");
		mProductId = jsonObject.getString("productId");
		mPurchaseTime = new Date(jsonObject.getLong("purchaseTime"));
		final int state = jsonObject.getInt("purchaseState");
		switch (state)
		{
		case 0:
			mPurchaseState = PurchaseState.PURCHASED;
			break;
		case 1:
			mPurchaseState = PurchaseState.CANCELLED;
			break;
		case 2:
			mPurchaseState = PurchaseState.REFUNDED;
			break;
		default:
			mPurchaseState = PurchaseState.UNKNOWN;
			break;
		}
		if (jsonObject.has("developerPayload"))
		{
			mDeveloperPayload = jsonObject.getString("developerPayload");
		}
		else
		{
			mDeveloperPayload = "";
		}
		mPurchaseToken = jsonObject.getString("purchaseToken");
	}
	
	/**
	 * Returns the package name.
	 * @return Package name.
	 */
	public String getPackageName()
	{
		return mPackageName;
	}

	/**
	 * Returns the product ID.
	 * @return Product ID.
	 */
	public String getProductId()
	{
		return mProductId;
	}
	
	/**
	 * Returns the purchase state.
	 * @return Purchase state.
	 */
	public PurchaseState getPurchaseState()
	{
		return mPurchaseState;
	}
}
