// Stand-in for a MirrorLink Common API notification listener (obfuscated name) and its stub a_2; nothing sends it
// events here.
package com.mirrorlink.commonapi;

import android.os.Bundle;

public interface r {
    void a(boolean flag);

    void a(Bundle bundle);

    void a(int first, int second);

    abstract class a_2 implements r {
    }
}
