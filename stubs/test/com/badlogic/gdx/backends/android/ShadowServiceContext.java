/*
 * Device stand-in, part of the system: Android refuses a service intent without a component or
 * package only for apps that target API 21 or later; Robolectric's context refuses it always.
 */
package com.badlogic.gdx.backends.android;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceContext extends ShadowContextImpl {
    @Override
    @Implementation
    protected void validateServiceIntent(final Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
