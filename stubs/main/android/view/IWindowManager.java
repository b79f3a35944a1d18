/*
 * Stand-in for the device framework's android.view.IWindowManager, with only what
 * AonLTInterfaceService calls: the rotation calls are the device's own additions, which
 * Android's interface lacks. On the device and in Robolectric the framework's Stub serves.
 * It extends no Android type, so that tests can load it outside Robolectric's sandbox.
 */
package android.view;

import android.os.IBinder;
import android.os.RemoteException;

public interface IWindowManager {
    void pauseRotation() throws RemoteException;

    void resumeRotation() throws RemoteException;

    abstract class Stub {
        public static IWindowManager asInterface(IBinder obj) {
            // A remote binder gives null here; an AIDL Stub returns a Proxy.
            return obj == null ? null : (IWindowManager) obj.queryLocalInterface("android.view.IWindowManager");
        }
    }
}
