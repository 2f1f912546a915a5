/*
 * Checks the app's license through the Google Play licensing library and returns the answer as a
 * Future. The constructor rebuilds the public key from a scrambled string and builds one
 * LicenseChecker with a server-managed policy. checkLicence submits a task to the inherited
 * execution pool; the task starts a check and then waits on the checker's monitor until a callback
 * stores a Status. dispose runs the superclass cleanup first and then releases the checker.
 */
package jp.valdavel.absolutesocks.android;

import android.content.Context;
import android.provider.Settings;

import com.badlogic.gdx.Gdx;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import jp.valdavel.absolutesocks.platform.AbstractLicensingManager;

public class AndroidLicensingManager extends AbstractLicensingManager {
	private static final String TAG = AndroidLicensingManager.class.getSimpleName();

	private final LicenseChecker mLicenseChecker;

	/**
	 * Passed to the policy's AES helper together with the package name and the device's
	 * ANDROID_ID, which it uses to protect cached license responses.
	 */
	private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	// Maps each character position of the scrambled key to its position in the real key
	private static final short[] LICENSING_TABLE = new short[]{ 343, 14, 26, 184, 363, 159, 386, 143, 140, 164, 151, 101, 31, 218, 89, 336, 95, 286, 207, 373, 175, 105, 188,
		283, 22, 43, 389, 214, 145, 81, 65, 278, 40, 64, 10, 15, 387, 239, 173, 345, 311, 114, 206, 111, 382, 244, 229, 217, 282, 147, 305, 200, 213,
		212, 292, 54, 45, 250, 161, 322, 137, 63, 76, 352, 209, 221, 139, 36, 94, 28, 41, 39, 131, 59, 246, 349, 325, 374, 132, 301, 231, 312, 241,
		371, 220, 324, 236, 344, 300, 332, 198, 93, 180, 333, 3, 211, 347, 46, 299, 177, 329, 99, 148, 38, 375, 341, 191, 51, 56, 2, 109, 135, 243,
		201, 11, 267, 268, 261, 108, 356, 13, 380, 165, 100, 55, 21, 219, 98, 181, 25, 216, 263, 96, 128, 187, 377, 118, 340, 276, 23, 75, 102, 73,
		172, 223, 258, 242, 156, 359, 130, 222, 4, 280, 247, 106, 85, 178, 342, 62, 190, 34, 326, 320, 44, 224, 157, 358, 52, 117, 277, 110, 142,
		234, 32, 84, 272, 249, 360, 319, 18, 176, 302, 104, 72, 150, 205, 273, 119, 369, 294, 57, 82, 335, 80, 116, 215, 306, 248, 29, 303, 158,
		291, 367, 259, 66, 112, 262, 338, 92, 47, 152, 113, 204, 256, 321, 202, 115, 289, 16, 153, 166, 124, 37, 58, 366, 20, 68, 50, 121, 290, 365,
		6, 160, 91, 385, 174, 30, 316, 237, 208, 265, 17, 390, 162, 254, 90, 391, 88, 138, 67, 314, 53, 210, 252, 1, 355, 61, 297, 279, 372, 192,
		384, 331, 189, 281, 86, 381, 293, 317, 348, 97, 122, 383, 171, 266, 310, 288, 185, 238, 230, 379, 168, 19, 318, 235, 120, 74, 87, 103, 233,
		182, 304, 285, 179, 270, 313, 225, 127, 298, 49, 240, 24, 170, 337, 196, 27, 274, 296, 134, 129, 12, 245, 228, 339, 284, 361, 35, 257, 0, 253,
		79, 8, 271, 251, 350, 330, 354, 357, 226, 149, 227, 77, 71, 167, 155, 125, 146, 195, 287, 370, 307, 264, 364, 107, 197, 5, 388, 328, 376,
		48, 327, 136, 141, 126, 334, 232, 362, 133, 275, 203, 9, 315, 183, 69, 269, 42, 378, 255, 295, 323, 309, 60, 123, 193, 163, 7, 194, 70, 260,
		154, 199, 144, 33, 78, 368, 83, 351, 169, 308, 353, 346, 186 };

	// load the licensing key by unscrambling it with LICENSING_TABLE
	private final String getLicensingKey() {
		// The key in scrambled order; it must have exactly as many characters as LICENSING_TABLE
		// has entries.
		final char[] enKey = "LiOdC3IfxO10A0ff77DbsQpgEAQ3hCjcAtkGDwmpZZQsrNXnJg28ghSRTQ0XdwUbS1sCGAQCFrSVARUjyVkl7XP2vPv2fnBYnj6SLcAK84UHYITR8bqwqz+3k14T7QEVEAGG55HVYrbF5vZIDTrjq7fI98h/B1PVIImt8umameoBDM14uMZ0pgF3uRZjQfhUHgmo3JQwhdfKk5QSYBqfBolHik9iaggb3AliBX9AJaQO8NY7cwAjvPBSQCdE9UIDjqcY22bXlaRL/heSM0lXaaurO2BjDheEKGijK71EtpU6/A6tLCTKyihpY69wBAMlaBaMmsfMHIhSy6uGIcy4A+ujujACww8jIM9zLHJ5ghi7qEVGRC57IvhNCwOOW3I31Q6HjTv3".toCharArray();
		final char[] deKey = new char[enKey.length];

		// Each scrambled character is written to the position the table names: table[0] is 343, so
		// enKey[0] lands at deKey[343], and table[1] is 14, so enKey[1] lands at deKey[14]. The
		// table must be a permutation of 0..length-1, otherwise an index throws or some slots keep
		// '\0'.
		for (int n = 0; n < deKey.length; n++) {
			deKey[LICENSING_TABLE[n]] = enKey[n];
		}

		return new String(deKey);
	}

	public AndroidLicensingManager(final Context context) {
		super();
		// The key is rebuilt once, here, and held only inside the checker.
		mLicenseChecker = new LicenseChecker( context, new ServerManagedPolicy( context,
			new AESObfuscator( SALT, context.getPackageName(),
				Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) ) ), getLicensingKey() );
	}
	
	@Override
	public Future<Status> checkLicence() {
		// Each call creates a fresh Callable, so mStatus and mWaiting belong to that one check,
		// while the monitor on mLicenseChecker is shared by all checks.
		return mExecutionPool.submit(new Callable<Status>() {
			private Status mStatus = Status.UNKNOWN;
			private boolean mWaiting = false;

			@Override
			public Status call() throws Exception {
				final LicenseCheckerCallback licenseCheckerCallback = new LicenseCheckerCallback() {
					@Override
					public void dontAllow(final int reason) {
						Gdx.app.log(TAG, "Licence server returned NOT_ALLOWED: " + reason);
						// mStatus is set before entering the monitor; the waiting thread reads it
						// only after it reacquires the same monitor, so it sees the value.
						mStatus = Status.NOT_ALLOWED; 
						synchronized (mLicenseChecker) {
							mWaiting = true;
							mLicenseChecker.notify();
						}
					}

					@Override
					public void applicationError(final int errorCode) {
						Gdx.app.log(TAG, "Licence server returned ERROR: " + errorCode);
						mStatus = Status.ERROR;
						synchronized (mLicenseChecker) {
							mWaiting = true;
							mLicenseChecker.notify();
						}
					}

					@Override
					public void allow(final int reason) {
						Gdx.app.log(TAG, "Licence server returned ALLOWED: " + reason);
						mStatus = Status.ALLOWED;
						synchronized (mLicenseChecker) {
							mWaiting = true;
							mLicenseChecker.notify();
						}
					}
				};
	
				// checkAccess returns at once, and the result arrives later through one of the
				// three callbacks.
				mLicenseChecker.checkAccess(licenseCheckerCallback);
	
				// block until one of the callbacks has reported a result
				synchronized (mLicenseChecker) {
					// The loop also covers a callback that fires before wait is reached, since
					// mWaiting is then already true and no notify is missed, and it covers
					// spurious wakeups.
					while (mWaiting == false) {
						mLicenseChecker.wait();
					}
				}
	
				return mStatus;
			}
		});
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// The checker is released only after the superclass dispose has run.
		mLicenseChecker.onDestroy();
	}
	
}
