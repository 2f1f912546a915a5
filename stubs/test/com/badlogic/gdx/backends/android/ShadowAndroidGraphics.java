/*
 * Device stand-in, part of the GPU: a Robolectric shadow of libGDX's AndroidGraphics that reports
 * OpenGL ES 2.0 support, which libGDX otherwise asks EGL for (EGL can't run here).
 */
package com.badlogic.gdx.backends.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AndroidGraphics.class, isInAndroidSdk = false)
public class ShadowAndroidGraphics {
    @Implementation
    protected boolean checkGL20() {
        return true;
    }
}
