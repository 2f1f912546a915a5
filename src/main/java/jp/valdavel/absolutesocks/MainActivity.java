/*
 * Hosts the AbsoluteSocks game in a libGDX view on Android and connects it to the in-app billing
 * service. onCreate creates the VendingServiceConnection with this activity as its listener before
 * building the object graph, because AndroidModule receives that connection. It then binds the
 * billing service, or finishes the activity when no service resolves the bind intent. Purchase
 * results come back through onActivityResult and are passed to the connection. Completions
 * reported by the connection arrive in asynchronousOperationCompleted, which either finishes the
 * activity or relays pack results to the graph's AbstractPackManager.
 */
package jp.valdavel.absolutesocks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.surfaceview.GLSurfaceView20;

import dagger.ObjectGraph;

import java.util.List;

import jp.valdavel.absolutesocks.android.AndroidModule;
import jp.valdavel.absolutesocks.android.PurchaseInformation;
import jp.valdavel.absolutesocks.android.VendingServiceConnection;
import jp.valdavel.absolutesocks.platform.AbstractPackManager;

import org.json.JSONException;

public class MainActivity extends AndroidApplication implements AsynchronousCompletionListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    private AbsoluteSocks mGdxCore;
    private ObjectGraph mGraph;
    /**
     * Created in onCreate and shared by the graph module, the bind in onCreate and the unbind in
     * onDestroy.
     */
    private VendingServiceConnection mVendingService;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Vending service
        mVendingService = new VendingServiceConnection(getApplicationContext(), this);

        // Set up this activity for use as a game view.
        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        cfg.useGL20 = true;
        cfg.hideStatusBar = false;
        // 8 bits each for red, green and blue in the GL surface format.
        cfg.r = 8;
        cfg.g = 8;
        cfg.b = 8;
        cfg.useAccelerometer = true;
        cfg.useCompass = false;

        // Create the object graph
        mGraph = ObjectGraph.create(new AndroidModule(getApplicationContext(), mVendingService));

        // Set up the core
        mGdxCore = new AbsoluteSocks(mGraph);
        // Window flags are set before initializeForView and setContentView attach the view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // Builds the GL view and ties the libGDX lifecycle to mGdxCore. The casts below expect
        // this configuration to produce a GLSurfaceView20.
        final View gdxView = initializeForView(mGdxCore, cfg);

        // GL20 view options
        ((GLSurfaceView20) gdxView).setDebugFlags(GLSurfaceView20.DEBUG_LOG_GL_CALLS |
                                                  GLSurfaceView20.DEBUG_CHECK_GL_ERROR);

        // Prevent screen capture on Kit-Kat and above
        if (Build.VERSION.SDK_INT >= 19) {
            ((GLSurfaceView20) gdxView).setSecure(true);
        }

        // Disable logging
        Gdx.app.setLogLevel(Application.LOG_NONE);

        // Check whether we can do billing - otherwise close the application
        final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Flags 0 query all services for the bind action. An empty list means no installed package
        // handles it.
        final List<ResolveInfo> infoList = getPackageManager().queryIntentServices(serviceIntent, 0);
        if (!infoList.isEmpty()) {
            Gdx.app.log(TAG, "Starting billing service");
            // Binds on the application context, matching the unbindService call in onDestroy.
            // BIND_AUTO_CREATE starts the service if it is not already running.
            getApplicationContext().bindService(serviceIntent, mVendingService, Context.BIND_AUTO_CREATE);
        }
        else {
            Gdx.app.log(TAG, "No intent available for billing");
            finish();
        }

        setContentView(gdxView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVendingService != null) {
            getApplicationContext().unbindService(mVendingService);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 9000 is handled here; any other code only reaches super.
        if (requestCode == 9000) {
            boolean purchaseSuccessful = false;
            // A missing RESPONSE_CODE extra defaults to 0, which does not equal Activity.RESULT_OK
            // (-1), so the purchase is not counted.
            if (data.getIntExtra("RESPONSE_CODE", 0) == Activity.RESULT_OK) {
                try {
                    final PurchaseInformation info = new PurchaseInformation(data.getStringExtra("INAPP_PURCHASE_DATA"));
                    // Counts as a success only when the JSON names this app's package and its
                    // state is PURCHASED.
                    if (getPackageName().equals(info.getPackageName()) &&
                        info.getPurchaseState() == PurchaseInformation.PurchaseState.PURCHASED) {
                        // Success
                        purchaseSuccessful = true;
                        mVendingService.forwardPurchaseResult(info.getProductId(), purchaseSuccessful);
                    }
                }
                catch (JSONException jsex) {
                    Gdx.app.error(TAG, "Invalid purchase data", jsex);
                }
            }

            // Otherwise report the pending purchase
            if (!purchaseSuccessful) {
                // Reached after a non-OK response code, a JSON error, or a different package or
                // state. It reports the connection's pending product id with the flag true.
                mVendingService.forwardPurchaseResult(mVendingService.getPendingPurchase(), true);
            }
        }
    }

    @Override
    public Object asynchronousOperationCompleted(Operation operation, Object... values) {
        switch (operation) {
            case VENDING_SERVICE_START: {
                // values[0] must be a Boolean. If the service fails to start, the activity
                // finishes.
                final boolean result = (Boolean) values[0];
                if (!result) {
                    finish();
                }

                break;
            }

            case PACK_PURCHASE: {
                // Expects values to be a String pack id followed by a Boolean; any other types
                // make the casts throw ClassCastException.
                final String pack = (String) values[0];
                final boolean result = (Boolean) values[1];

                // Looked up from the graph on each call, then the pack id and result are passed
                // straight through.
                AbstractPackManager packManager = mGraph.get(AbstractPackManager.class);
                packManager.sendPackPurchaseResult(pack, result);
                break;
            }

            // Other operations are ignored. Every operation returns null.
            default:
                break;
        }

        return null;
    }
}
