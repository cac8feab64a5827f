// Stand-in for the MirrorLink Common API connection manager (obfuscated name): no MirrorLink session runs until
// sessionChanged tells it, as a car would.
package com.mirrorlink.commonapi;

import android.os.RemoteException;

public class e_2 {
    private d_2 listener;
    private boolean session;

    e_2(d_2 listener) {
        this.listener = listener;
    }

    /** Whether a MirrorLink session with a car is established. */
    public boolean a() {
        return session;
    }

    /** Unregisters: the listener hears no more. */
    public void d() throws RemoteException {
        listener = null;
    }

    /** What a car does when a session starts or ends: the listener is told. */
    public void sessionChanged(boolean established) {
        session = established;
        if (listener != null)
            listener.a(established);
    }
}
