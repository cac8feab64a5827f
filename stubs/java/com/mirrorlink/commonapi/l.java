// Stand-in for a MirrorLink Common API device-status listener (obfuscated name) and its stub a_2; nothing sends it
// events here.
package com.mirrorlink.commonapi;

public interface l {
    void a(boolean ready);

    void b(boolean disconnected);

    void c(boolean connected);

    abstract class a_2 implements l {
    }
}
