// Stand-in for the MirrorLink Common API connection listener (obfuscated name) and its stub a_2.
package com.mirrorlink.commonapi;

import android.os.Bundle;

public interface d_2 {
    /** A MirrorLink session started (true) or ended. */
    void a(boolean session);

    void a(int remoteDisplay);

    void a(Bundle audio);

    abstract class a_2 implements d_2 {
    }
}
