/*
 * Robolectric shadow of ContextImpl that keeps the platform's check on service intents only for
 * apps targeting API 21 or later; for lower targets, validation is skipped so that the app's
 * action-only service calls work in tests.
 */
package com.evvotec.digipill.droid;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android refuses a service intent that names only an action from API 21 targets on; older
 * targets, like this app's, may use one. Robolectric refuses it for every target.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
