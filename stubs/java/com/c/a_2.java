// Stand-in for the MirrorLink connector's connect listener (obfuscated name).
package com.c;

import com.mirrorlink.commonapi.c_2;

public interface a_2 {
    void a(c_2 service);
}
