package com.motorola.aonlt.env;

import static com.motorola.aonlt.env.AonLTServiceStart.AONLT;
import static com.motorola.aonlt.env.AonLTServiceStart.installAonLT;
import static com.motorola.aonlt.env.AonLTServiceStart.serveGlimpse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;

import com.motorola.aonlt.env.aidl.IAonLTInterface;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(AonLTTestRunner.class)
public class AonLTInterfaceServiceTest {
    /**
     * The full-display proxy checks this permission, and tests grant it through the shadow
     * application to let transactions through.
     */
    private static final String SMART_NOTIFICATIONS = "com.motorola.permission.REGISTER_SMART_NOTIFICATIONS";

    /**
     * This is the application Robolectric attaches to the service, so permissions granted and
     * connections recorded on it are the ones the service sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private WindowManagerStandIn windowManager;

    @Before
    public void setUp() {
        windowManager = WindowManagerStandIn.register();
        // Every bind to the glimpse intent succeeds with an empty Binder, so tests count whether
        // the service binds, not what it gets.
        serveGlimpse(new Binder());
    }

    private AonLTInterfaceService create() {
        AonLTInterfaceService service = Robolectric.buildService(AonLTInterfaceService.class).create().get();
        // create() runs onCreate only, and idling runs whatever that posted to the main looper
        // before the test looks.
        idle();
        return service;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ServiceConnection> bound() {
        // Tests read the size as the number of binds made so far in the test: it goes 1, 2, 3 and
        // never drops.
        return shadowOf(app).getBoundServiceConnections();
    }

    private void broadcast(String action, String pkg) {
        // The data Uri is "package:<pkg>", the form of system package broadcasts, so a receiver
        // can tell com.motorola.aonlt from other packages.
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
        idle();
    }

    /** Calls the service's binder as the app does: a transaction with Parcels. */
    private Parcel call(AonLTInterfaceService service, int method, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The Stub rejects a transaction whose data lacks this interface token.
        data.writeInterfaceToken(IAonLTInterface.Stub.DESCRIPTOR);
        for (Object arg : args) {
            // Arguments are written in the AIDL method's parameter order: a long as 8 bytes, a
            // boolean as int 1 or 0, an int as is, and anything else as a binder.
            if (arg instanceof Long) data.writeLong((Long) arg);
            else if (arg instanceof Boolean) data.writeInt((Boolean) arg ? 1 : 0);
            else if (arg instanceof Integer) data.writeInt((Integer) arg);
            else data.writeStrongBinder((IBinder) arg);
        }
        // The code is FIRST_CALL_TRANSACTION plus the method's index; for example, 5 reaches
        // goToSleep below. transact returns false for a code the Stub does not know.
        assertTrue(service.onBind(new Intent()).transact(IBinder.FIRST_CALL_TRANSACTION + method, data, reply, 0));
        reply.setDataPosition(0);
        // The reply is rewound first; readException rethrows any exception the service wrote, so a
        // failing call fails the test, and the return value can then be read, as with readInt.
        reply.readException();
        return reply;
    }

    @Test
    public void startBindsGlimpseOfEnabledFullAppOnly() {
        create();
        // Version 1000000 is the stub build: enabled or not, it gets no bind, and neither does a
        // disabled 1000001 nor a missing package.
        installAonLT(1000000, true);
        create();
        installAonLT(1000001, false);
        create();
        assertEquals("none installed, stub or disabled", 0, bound().size());
        installAonLT(1000001, true);
        create();
        assertEquals(1, bound().size());
    }

    @Test
    public void packageChangesAndLostConnectionBindEnabledApp() {
        installAonLT(1000001, false);
        create();
        // Enabling alone binds nothing until a broadcast names com.motorola.aonlt; a change to
        // another package is ignored.
        installAonLT(1000001, true);
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.other");
        assertEquals(0, bound().size());
        broadcast(Intent.ACTION_PACKAGE_CHANGED, AONLT);
        assertEquals(1, bound().size());

        installAonLT(1000001, false);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, AONLT);
        // The component name is null here, so the service must not depend on it when it handles a
        // lost connection.
        bound().get(0).onServiceDisconnected(null);
        assertEquals("no rebinding while disabled", 1, bound().size());
        installAonLT(1000001, true);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, AONLT);
        assertEquals(2, bound().size());
        // While the app is enabled, a lost connection is bound again at once, which raises the
        // count from 2 to 3.
        bound().get(1).onServiceDisconnected(null);
        assertEquals("lost glimpse bound again", 3, bound().size());
    }

    @Test
    public void glimpseProxyNeedsPermissionAndHandsOnToRegisteredDisplay() throws RemoteException {
        installAonLT(1000001, true);
        AonLTInterfaceService service = create();
        List<String> received = new ArrayList<>();
        Binder fullDisplay = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                received.add(code + ":" + data.readString());
                reply.writeString("answer");
                return true;
            }
        };
        // Method 4 registers the full-display binder that the proxy forwards to.
        call(service, 4, fullDisplay);

        Parcel data = Parcel.obtain();
        data.writeString("request");
        // Rewound so that the display reads "request" from the start.
        data.setDataPosition(0);
        Parcel reply = Parcel.obtain();
        // Without the permission the proxy returns false and never reaches the display.
        assertFalse(service.mFullDisplayProxy.transact(IBinder.FIRST_CALL_TRANSACTION + 3, data, reply, 0));
        assertEquals(0, received.size());

        shadowOf(app).grantPermissions(SMART_NOTIFICATIONS);
        // The same data parcel is sent again, and the assertion below requires the display still
        // to read "request" from it.
        assertTrue(service.mFullDisplayProxy.transact(IBinder.FIRST_CALL_TRANSACTION + 3, data, reply, 0));
        // The proxy forwards the caller's code unchanged, here FIRST_CALL_TRANSACTION + 3, and
        // passes the display's reply back.
        assertEquals(Arrays.asList((IBinder.FIRST_CALL_TRANSACTION + 3) + ":request"), received);
        reply.setDataPosition(0);
        assertEquals("answer", reply.readString());
    }

    @Test
    public void glimpseProxyBindsAppUpdatedFromStub() throws RemoteException {
        installAonLT(1000000, true);
        AonLTInterfaceService service = create();
        shadowOf(app).grantPermissions(SMART_NOTIFICATIONS);
        installAonLT(1000001, true);
        // The app was updated from the stub with no broadcast; a proxy call starts the bind, but
        // posts it, so nothing is bound until the looper idles.
        service.mFullDisplayProxy.transact(IBinder.FIRST_CALL_TRANSACTION, Parcel.obtain(), Parcel.obtain(), 0);
        assertEquals(0, bound().size());
        idle();
        assertEquals(1, bound().size());
    }

    @Test
    public void interfaceReachesPowerAndStatusBar() throws RemoteException {
        List<String> powerCalls = new ArrayList<>();
        IPowerManager power = (IPowerManager) Proxy.newProxyInstance(IPowerManager.class.getClassLoader(),
                new Class<?>[] {IPowerManager.class}, (proxy, method, args) -> {
                    powerCalls.add(method.getName() + Arrays.toString(args));
                    return null;
                });
        // Registered before create(), the proxy takes the place of the power service binder and
        // records each call as its name and arguments; returning null serves because the calls
        // checked return nothing.
        ShadowServiceManager.addBinderService(Context.POWER_SERVICE, IPowerManager.class, power);
        AonLTInterfaceService service = create();

        // Method 0 answers 1.
        assertEquals(1, call(service, 0).readInt());
        call(service, 5, 11L);
        call(service, 7, 12L);
        // With true, the flag the service passes is USER_ACTIVITY_FLAG_NO_CHANGE_LIGHTS.
        call(service, 8, 13L, true);
        assertEquals(Arrays.asList(
                "goToSleep[11, " + PowerManager.GO_TO_SLEEP_REASON_APPLICATION + ", 0]",
                "wakeUp[12, " + PowerManager.WAKE_REASON_UNKNOWN + ", wakeUp, " + app.getOpPackageName() + "]",
                "userActivity[0, 13, " + PowerManager.USER_ACTIVITY_EVENT_OTHER + ", "
                        + PowerManager.USER_ACTIVITY_FLAG_NO_CHANGE_LIGHTS + "]"), powerCalls);

        // Method 6 passes its int straight through as the status bar's disable flags.
        call(service, 6, StatusBarManager.DISABLE_EXPAND);
        ShadowStatusBarManager statusBar = Shadow.extract(app.getSystemService(Context.STATUS_BAR_SERVICE));
        assertEquals(StatusBarManager.DISABLE_EXPAND, statusBar.getDisableFlags());
    }

    @Test
    public void requestUpdateAodHoldsWakeLockFor50ms() throws RemoteException {
        AonLTInterfaceService service = create();
        call(service, 1);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // The lock goes by the looper's clock: it is held right after the call and gone once 51
        // ms, just past 50, have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(51));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void rotationCallsReachWindowManager() throws RemoteException {
        AonLTInterfaceService service = create();
        // Methods 2 and 3 answer 1 and pause and resume rotation on the registered window manager.
        assertEquals(1, call(service, 2).readInt());
        assertTrue(windowManager.rotationPaused);
        assertEquals(1, call(service, 3).readInt());
        assertFalse(windowManager.rotationPaused);
    }

    @Test
    public void logTagsAreCutTo23Characters() {
        // Android log tags are capped at 23 characters; the 31-character tag comes out as its
        // first 23, "AonLTInterfaceServiceTa".
        LogUtils.e("AonLTInterfaceServiceTagTooLong", "message");
        assertEquals("message", ShadowLog.getLogsForTag("AonLTInterfaceServiceTa").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("AonLTInterfaceServiceTagTooLong").isEmpty());
    }
}
