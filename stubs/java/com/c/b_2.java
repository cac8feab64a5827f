// Stand-in for the MirrorLink connector's disconnect listener (obfuscated name).
package com.c;

public interface b_2 {
    void a();
}
