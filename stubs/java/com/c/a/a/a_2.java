// Stand-in for a MirrorLink core listener (obfuscated name) and its stub a_3; nothing sends it events here.
package com.c.a.a;

public interface a_2 {
    void a();

    abstract class a_3 implements a_2 {
    }
}
