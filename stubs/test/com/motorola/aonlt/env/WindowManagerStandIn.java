/*
 * Test host stand-in for the device's window manager: keeps whether rotation is paused, and is
 * registered as the "window" service in place of Robolectric's, which cannot serve the device's calls.
 */
package com.motorola.aonlt.env;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.view.IWindowManager;

import org.robolectric.shadows.ShadowServiceManager;

public class WindowManagerStandIn implements IWindowManager, IInterface {
    boolean rotationPaused;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static WindowManagerStandIn register() {
        WindowManagerStandIn windowManager = new WindowManagerStandIn();
        ShadowServiceManager.addBinderService(Context.WINDOW_SERVICE, (Class) IWindowManager.class, windowManager);
        return windowManager;
    }

    @Override
    public void pauseRotation() {
        rotationPaused = true;
    }

    @Override
    public void resumeRotation() {
        rotationPaused = false;
    }

    @Override
    public IBinder asBinder() {
        // Gives null, unlike a framework IInterface, which returns its binder.
        return null;
    }
}
