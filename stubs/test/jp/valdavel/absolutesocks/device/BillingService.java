/*
 * Play Store stand-in: the in-app billing service. It supports API 3, and answers unpaid: it
 * records a purchase only when a test's own call marks one. Purchases are read a page at a time.
 * The purchase UI is the device's; a test plays it.
 */
package jp.valdavel.absolutesocks.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

public class BillingService extends IInAppBillingService.Stub {
    private static final int PAGE_SIZE = 2;
    private final Context mContext;
    private final List<String> mPurchases = new ArrayList<String>();
    private int mResponseCode = 0;

    public BillingService(final Context context) {
        mContext = context;
    }

    /** Test call: every answer from now on carries this response code (0 is OK). */
    public void setResponseCode(final int responseCode) {
        mResponseCode = responseCode;
    }

    /** Test call: records purchase data as the store keeps it. */
    public void recordPurchase(final String purchaseData) {
        mPurchases.add(purchaseData);
    }

    /** Test call: records a purchase of the app's SKU in the given state (0 purchased). */
    public void markBought(final String packageName, final String sku, final int state) {
        recordPurchase(String.format("{\"orderId\":\"%d\",\"packageName\":\"%s\",\"productId\":\"%s\","
            + "\"purchaseTime\":%d,\"purchaseState\":%d,\"purchaseToken\":\"token.%s\"}",
            mPurchases.size(), packageName, sku, System.currentTimeMillis(), state, sku));
    }

    public void markBought(final String sku) {
        markBought(mContext.getPackageName(), sku, 0);
    }

    @Override
    public int isBillingSupported(final int apiVersion, final String packageName, final String type) {
        return apiVersion == 3 ? mResponseCode : 3;
    }

    @Override
    public Bundle getBuyIntent(final int apiVersion, final String packageName, final String sku, final String type,
                               final String developerPayload) {
        final Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", mResponseCode);
        final Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(final int apiVersion, final String packageName, final String type,
                               final String continuationToken) {
        final Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", mResponseCode);
        final int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        final int end = Math.min(start + PAGE_SIZE, mPurchases.size());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mPurchases.subList(start, end)));
        if (end < mPurchases.size()) {
            answer.putString("INAPP_CONTINUATION_TOKEN", Integer.toString(end));
        }
        return answer;
    }
}
