// Stand-in for the MirrorLink Common API service (obfuscated name), as the phone gets it when it connects: no car
// is attached, so the connection managers it hands out report no session until told.
package com.mirrorlink.commonapi;

import android.os.RemoteException;

public class c_2 {
    /** Registers the app with the service. */
    public void a(String packageName, int apiLevel) throws RemoteException {
    }

    /** The connection manager, which reports session changes to listener. */
    public e_2 a(String packageName, d_2 listener) throws RemoteException {
        return new e_2(listener);
    }
}
