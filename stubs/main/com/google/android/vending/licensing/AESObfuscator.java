/*
 * Stand-in for the Google Play Licensing library's obfuscator of the policy's cached answers;
 * the refusing LicenseChecker stand-in caches nothing.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(final byte[] salt, final String applicationId, final String deviceId) {
    }
}
