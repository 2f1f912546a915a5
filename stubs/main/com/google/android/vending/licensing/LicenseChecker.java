/*
 * Stand-in for the Google Play Licensing library's checker. It replaces the licence server, which
 * can't be reached here, so every check is refused.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** Reason given with a refusal: the server found no licence. */
    public static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(final Context context, final ServerManagedPolicy policy, final String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
