// Stand-in for the MirrorLink service connector (obfuscated name): connecting always succeeds at once, with a
// service that has no car attached (com.mirrorlink.commonapi.c_2).
package com.c.b;

import android.content.Context;

import com.c.b_2;
import com.mirrorlink.commonapi.c_2;

public class a_2 {
    private final com.c.a_2 connected;

    public a_2(Context context, com.c.a_2 connected, b_2 disconnected) {
        this.connected = connected;
    }

    /** Connects; true when the service could be reached. */
    public boolean a() {
        connected.a(new c_2());
        return true;
    }
}
