/*
 * Runs a bound service that carries out power, screen-rotation, status-bar and wake-lock requests
 * through IAonLTInterface. It also publishes a second binder under a fixed name in ServiceManager,
 * and that binder relays raw transactions to a callback binder that a client registers. Two shared
 * flags gate both the relay and the binding to the aonlt package's glimpse service. mAonEnabled
 * follows the package's enabled state through refreshAonEnableStatus and package-change
 * broadcasts. mCanStartAonLT is recomputed from the package version on every check. A relayed call
 * that arrives before any callback is registered triggers bindAon through the handler, and binding
 * is retried after a disconnect or a binder death.
 */
package com.motorola.aonlt.env;

import android.app.Service;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PatternMatcher;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.view.IWindowManager;

import com.motorola.aonlt.env.aidl.IAonLTInterface;

public class AonLTInterfaceService extends Service {
    /**
     * Mirrors Utils.DEBUG, so debug log messages are only built on non-user builds.
     */
    private static final boolean DEBUG = Utils.DEBUG;

    /**
     * Created while the service is constructed, so posted runnables run on that thread's looper
     * and not on the binder thread that received the call.
     */
    private Handler mHandler = new Handler();

    /**
     * Starts true, so the refreshAonEnableStatus call in onCreate only flips it when the package
     * is disabled; onCreate itself performs the initial bind.
     */
    private boolean mAonEnabled = true;
    /**
     * Set when the connection reports connected and cleared on disconnect. While it is true,
     * bindAon skips binding; onDestroy only unbinds when it is true.
     */
    private boolean mAonBinded = false;
    /**
     * Recomputed from the installed package version on every relayed call and every bindAon call,
     * so it is false whenever that version counts as a stub.
     */
    private boolean mCanStartAonLT = false;
    /**
     * Callback set by registerFullDisplay and null until then. Once it is non-null, the proxy
     * forwards every permitted transaction to it unchanged.
     */
    private IBinder mFullDisplayService;

    protected IWindowManager mWindowManager;

    /**
     * The relay proxy is reached by name through ServiceManager, not through onBind. Calls from
     * callers without the permission, and calls made while the package is disabled or a stub, are
     * not relayed and fall through to default Binder handling.
     */
    Binder mFullDisplayProxy = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (checkCallingOrSelfPermission("com.motorola.permission.REGISTER_SMART_NOTIFICATIONS") ==
                    PackageManager.PERMISSION_GRANTED) {
                // Checked on each call, so a package update that raises the version is seen
                // without restarting the service.
                mCanStartAonLT = !isAonLTStub();
                if (mAonEnabled && mCanStartAonLT) {
                    if (mFullDisplayService != null) {
                        // The callback's result is returned as is, and a RemoteException from it
                        // propagates to the caller.
                        return mFullDisplayService.transact(code, data, reply, flags);
                    }

                    // With no callback yet, this asks for the package's service to be bound and
                    // lets the current call fall through unrelayed. Calls are relayed once
                    // registerFullDisplay has set a callback.
                    requestLaunchAon();
                }
            } else {
                LogUtils.e("AonLTInterfaceService", "onTransact(): permission not granted!");
            }

            return super.onTransact(code, data, reply, flags);
        }
    };

    private PowerManager.WakeLock mUpdateBreathingWakeLock;

    //---------------------------------------------------------------
    // Service binding with AON
    //---------------------------------------------------------------

    private void requestLaunchAon() {
        // Removing before posting leaves at most one pending bind, so a burst of relayed calls
        // leads to a single bindAon.
        mHandler.removeCallbacks(mRequestLaunchAonRunnable);
        mHandler.post(mRequestLaunchAonRunnable);
    }

    Runnable mRequestLaunchAonRunnable = new Runnable() {
        @Override
        public void run() {
            bindAon();
        }
    };

    IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // Tries to bind again when the linked binder's process dies.
            bindAon();
        }
    };

    private ServiceConnection mAonServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (DEBUG) LogUtils.d("AonLTInterfaceService", "onServiceConnected");

            mAonBinded = true;

            try {
                // Links the death recipient so that binder death triggers bindAon. A failure here
                // only prints the stack trace, and the connection then gets no death notification.
                service.linkToDeath(mDeathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (DEBUG) LogUtils.d("AonLTInterfaceService", "onServiceDisconnected");

            mAonBinded = false;
            // Rebinds only while the package is still enabled, so disabling the package leaves the
            // service unbound.
            if (mAonEnabled) {
                bindAon();
            }
        }
    };

    //---------------------------------------------------------------
    // Binder implementation
    //---------------------------------------------------------------

    IAonLTInterface.Stub mServer = new IAonLTInterface.Stub() {

        @Override
        public int getVersion() throws RemoteException {
            return 1;
        }

        @Override
        public void requestUpdateAod() throws RemoteException {
            // A timed partial wake lock keeps the CPU awake for 50 ms and then releases itself, so
            // no release call is needed.
            mUpdateBreathingWakeLock.acquire(50);
        }

        @Override
        public boolean pauseRotation() throws RemoteException {
            boolean result = false;
            // Without a window manager, this does nothing and returns false; resumeRotation
            // follows the same contract.
            if (mWindowManager != null) {
                mWindowManager.pauseRotation();
                result = true;
            }
            return result;
        }

        @Override
        public boolean resumeRotation() throws RemoteException {
            boolean result = false;
            if (mWindowManager != null) {
                mWindowManager.resumeRotation();
                result = true;
            }
            return result;
        }

        @Override
        public void registerFullDisplay(IBinder callback) throws RemoteException {
            if (DEBUG) LogUtils.d("AonLTInterfaceService", "registerFullDisplay");
            // Replaces any earlier callback. Passing null turns relaying off, and the next relayed
            // call asks for a bind again.
            mFullDisplayService = callback;
        }

        @Override
        public void goToSleep(long time) throws RemoteException {
            if (DEBUG) LogUtils.d("AonLTInterfaceService", "goToSleep");
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) pm.goToSleep(time);
        }

        @Override
        public void wakeUp(long time) throws RemoteException {
            if (DEBUG) LogUtils.d("AonLTInterfaceService", "wakeUp");
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) pm.wakeUp(time);
        }

        @Override
        public void disableTSB(int what) throws RemoteException {
            if (DEBUG) LogUtils.d("AonLTInterfaceService", "disableTSB");
            StatusBarManager statusBarManager = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);
            if (statusBarManager != null) {
                // what is a StatusBarManager disable flag mask passed through unchanged; 0 clears
                // earlier disables.
                statusBarManager.disable(what);
            }
        }

        @Override
        public void userActivity(long when, boolean noChangeLights) {
            if (DEBUG) LogUtils.d("AonLTInterfaceService", "userActivity");
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                pm.userActivity(when, noChangeLights);
            }
        }

    };

    //---------------------------------------------------------------
    // Service implementation
    //---------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client receives the same stub instance.
        return mServer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG) LogUtils.d("AonLTInterfaceService", "onCreate");

        // Published before anything else, so relayed calls can arrive as soon as onCreate reaches
        // this line.
        ServiceManager.addService("com.motorola.aon.glimpse_service", mFullDisplayProxy);
        // Null when the window service is unavailable, which makes pauseRotation and
        // resumeRotation return false.
        mWindowManager = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
        // Created here, before any client can bind, so requestUpdateAod always finds it set.
        mUpdateBreathingWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AonLTInterfaceService");

        // Runs before the receiver is registered and before the initial bind, so mAonEnabled
        // reflects the package's current enabled state.
        refreshAonEnableStatus();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        // onReceive still checks the package name, so the filter alone is not relied on.
        filter.addDataPath("com.motorola.aonlt", PatternMatcher.PATTERN_LITERAL);
        registerReceiver(mBroadcastReceiver, filter);

        // Initial bind. Later binds come from enable changes, disconnects, binder deaths and
        // relayed calls.
        if (mAonEnabled) {
            bindAon();
        }
    }

    private void bindAon() {
        mCanStartAonLT = !isAonLTStub();
        if (mAonEnabled && mCanStartAonLT) {
            // Skipped while a connection is up, so repeated calls do not stack bindings.
            if (!mAonBinded) {
                final String action = "com.motorola.aonlt.AonLTServiceGlimpse";
                Intent intentAon = new Intent(action);
                intentAon.setPackage("com.motorola.aonlt");
                // Binds as the current user with BIND_AUTO_CREATE, so the target service is
                // created if it is not already running.
                bindServiceAsUser(intentAon, mAonServiceConnection, Context.BIND_AUTO_CREATE, UserHandle.CURRENT);
                if (DEBUG) LogUtils.d("AonLTInterfaceService", "bind to " + action);
            }
        } else {
            LogUtils.w("AonLTInterfaceService","Not to bind to Aon because package is disabled");
        }
    }

    private boolean isAonLTStub() {
        // A missing package yields version 0 and so counts as a stub. For example, version 1000000
        // is a stub and 1000001 is not.
        return getAonLTVersion("com.motorola.aonlt") <= 1000000;
    }

    private int getAonLTVersion(String pckg) {
        int result = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(pckg, PackageManager.GET_ACTIVITIES);
            // Any NameNotFoundException leaves result at 0.
            result = packageInfo.versionCode;
            LogUtils.i("AonLTInterfaceService", "AodLT package version: " + result);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.w("AonLTInterfaceService", "Package: " + pckg + " was not found!");
        }
        return result;
    }

    @Override
    public void onDestroy() {
        if (DEBUG) LogUtils.d("AonLTInterfaceService", "onDestroy");

        unregisterReceiver(mBroadcastReceiver);
        // Unbinds only when a connection was reported.
        if (mAonBinded) {
            unbindService(mAonServiceConnection);
        }

        super.onDestroy();
    }

    //---------------------------------------------------------------
    // AodLT
    //---------------------------------------------------------------

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                final Uri data = intent.getData();
                // For a package: URI the scheme-specific part is the package name.
                final String pkgName = data.getEncodedSchemeSpecificPart();

                // Both actions take the same path: only the aonlt package triggers a refresh.
                if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                    if (DEBUG) LogUtils.d("AonLTInterfaceService", "onReceive() - action: ACTION_PACKAGE_CHANGED");
                    if (isPackageAodLT(pkgName)) {
                        refreshAonEnableStatus();
                    }
                } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    if (DEBUG) LogUtils.d("AonLTInterfaceService", "onReceive() - action: ACTION_PACKAGE_REPLACED");
                    if (isPackageAodLT(pkgName)) {
                        refreshAonEnableStatus();
                    }
                }
            } else {
                LogUtils.w("AonLTInterfaceService", "onReceive(): intent is null");
            }
        }
    };

    private boolean isPackageAodLT(String packageName) {
        return "com.motorola.aonlt".equals(packageName);
    }

    /**
     * Compares against the stored flag, so bindAon runs only on a change from disabled to enabled.
     * A change to disabled does not unbind here, and a missing package keeps the last value.
     */
    private void refreshAonEnableStatus() {
        /**
         * Updates the internal mAonEnabled status, whether AON is enabled or not.
         */
        PackageManager packageManager = getPackageManager();
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo("com.motorola.aonlt", 0);
            if (mAonEnabled != ai.enabled) {
                mAonEnabled = ai.enabled;
                if (mAonEnabled) {
                    bindAon();
                }
            }
            if (DEBUG) LogUtils.d("AonLTInterfaceService", "AodLT package enabled " + mAonEnabled);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.w("AonLTInterfaceService", "unable to get package info");
        }
    }
}
