/*
 * Defines the binder protocol for the service: the interface methods plus a Stub that decodes
 * incoming parcels into calls on them. Each method has a fixed transaction code. The Stub checks
 * the interface token, reads the arguments in order, invokes the method, and writes a no-exception
 * header followed by any result. A caller must write the same descriptor, codes and argument
 * order, or its calls will not decode.
 */
package com.motorola.aonlt.env.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAonLTInterface extends IInterface
{
  public static abstract class Stub extends Binder implements IAonLTInterface
  {
    public static final String DESCRIPTOR = "com.motorola.aonlt.env.aidl.IAonLTInterface";
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION, and caller and Stub must agree on them.
     * disableTSB is 6 and wakeUp is 7, which differs from the order in which the methods are
     * declared.
     */
    static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_requestUpdateAod = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_pauseRotation = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_resumeRotation = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_registerFullDisplay = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_goToSleep = (IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_disableTSB = (IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_wakeUp = (IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_userActivity = (IBinder.FIRST_CALL_TRANSACTION + 8);
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object as the local implementation for DESCRIPTOR, so a query for the local
      // interface in the same process returns it without marshalling.
      this.attachInterface(this, DESCRIPTOR);
    }
    public IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      switch (code)
      {
        // Answers descriptor queries without checking the token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_getVersion:
        {
          // Throws SecurityException when the caller wrote a different interface token.
          data.enforceInterface(DESCRIPTOR);
          int _result = this.getVersion();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_requestUpdateAod:
        {
          data.enforceInterface(DESCRIPTOR);
          this.requestUpdateAod();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_pauseRotation:
        {
          data.enforceInterface(DESCRIPTOR);
          boolean _result = this.pauseRotation();
          reply.writeNoException();
          // Booleans travel as ints: 1 for true and 0 for false.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_resumeRotation:
        {
          data.enforceInterface(DESCRIPTOR);
          boolean _result = this.resumeRotation();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_registerFullDisplay:
        {
          data.enforceInterface(DESCRIPTOR);
          IBinder _arg0;
          // May be null if the caller wrote no binder; it is passed on as is.
          _arg0 = data.readStrongBinder();
          this.registerFullDisplay(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_goToSleep:
        {
          data.enforceInterface(DESCRIPTOR);
          long _arg0;
          _arg0 = data.readLong();
          this.goToSleep(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_wakeUp:
        {
          data.enforceInterface(DESCRIPTOR);
          long _arg0;
          _arg0 = data.readLong();
          this.wakeUp(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_disableTSB:
        {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          this.disableTSB(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_userActivity:
        {
          data.enforceInterface(DESCRIPTOR);
          long _arg0;
          _arg0 = data.readLong();
          boolean _arg1;
          // Any non-zero int reads as true, which matches the 1/0 encoding used in replies.
          _arg1 = (0!=data.readInt());
          this.userActivity(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
      }
      // Other codes get Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }
  public int getVersion() throws RemoteException;

  public void requestUpdateAod() throws RemoteException;

  public boolean pauseRotation() throws RemoteException;

  public boolean resumeRotation() throws RemoteException;

  public void registerFullDisplay(IBinder callback) throws RemoteException;

  public void goToSleep(long time) throws RemoteException;

  public void wakeUp(long time) throws RemoteException;

  public void disableTSB(int what) throws RemoteException;

  public void userActivity(long when, boolean noChangeLights) throws RemoteException;
}
