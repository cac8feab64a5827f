// Stand-in for a MirrorLink Common API listener (obfuscated name) and its stub a_2; nothing sends it events here.
package com.mirrorlink.commonapi;

import android.os.Bundle;

public interface f_2 {
    void a(int feature, Bundle info);

    void a(int feature);

    void a();

    void b();

    abstract class a_2 implements f_2 {
    }
}
