// Stand-in for a MirrorLink Common API listener (obfuscated name) and its stub a_2; nothing sends it events here.
package com.mirrorlink.commonapi;

import android.os.Bundle;

public interface n {
    void a(Bundle bundle);

    void b(Bundle bundle);

    abstract class a_2 implements n {
    }
}
