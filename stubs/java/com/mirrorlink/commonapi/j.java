// Stand-in for a MirrorLink Common API message listener (obfuscated name) and its stub a_2; nothing sends it
// events here.
package com.mirrorlink.commonapi;

import android.os.Bundle;

public interface j {
    void a(Bundle message);

    abstract class a_2 implements j {
    }
}
