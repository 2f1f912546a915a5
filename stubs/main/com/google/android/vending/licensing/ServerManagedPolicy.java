/*
 * Stand-in for the Google Play Licensing library's policy; the refusing LicenseChecker stand-in
 * asks it nothing.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(final Context context, final AESObfuscator obfuscator) {
    }
}
