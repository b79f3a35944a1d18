/*
 * Shared setup for the service tests, plus a test that starts the service and prints its log.
 * installAonLT makes the package manager report com.motorola.aonlt with a chosen version and
 * enabled state, and serveGlimpse makes the glimpse intent bindable. start() runs these steps in
 * order, then creates and binds the service and idles the main looper so posted work runs.
 */
package com.motorola.aonlt.env;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android creates AonLTInterfaceService when com.motorola.aonlt binds to it. This does
 * the host's part in Robolectric and shows the service's log. Run it with
 * {@code mvn test -Dtest=AonLTServiceStart}.
 */
@RunWith(AonLTTestRunner.class)
public class AonLTServiceStart {
    static final String AONLT = "com.motorola.aonlt";

    /** Makes com.motorola.aonlt known to the package manager. */
    static void installAonLT(int versionCode, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = AONLT;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = AONLT;
        info.applicationInfo.enabled = enabled;
        // installPackage keys on the package name, so a later call replaces the earlier entry;
        // tests use this to change the version or enabled state mid-test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Lets the app's glimpse service be bound; it answers with the given binder. */
    static void serveGlimpse(IBinder glimpse) {
        // The binder comes back only for a bind whose intent matches this action and package.
        Intent intent = new Intent("com.motorola.aonlt.AonLTServiceGlimpse").setPackage(AONLT);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(AONLT, AONLT + ".AonLTServiceGlimpse"), glimpse);
    }

    @Test
    public void start() {
        // Sends every log line to standard output while the test runs.
        ShadowLog.stream = System.out;
        installAonLT(1000001, true);
        serveGlimpse(new Binder());
        WindowManagerStandIn.register();
        // bind() calls onBind as the app's bind would.
        Robolectric.buildService(AonLTInterfaceService.class).create().bind();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
