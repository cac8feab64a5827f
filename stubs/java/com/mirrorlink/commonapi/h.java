// Stand-in for a MirrorLink Common API listener (obfuscated name) and its stub a_2; nothing sends it events here.
package com.mirrorlink.commonapi;

import android.os.Bundle;

import java.util.List;

public interface h {
    void a(int first, int second, boolean flag, int third, int fourth);

    void a(int first, int second, boolean flag);

    void a(int first, boolean flag);

    void a(int first, int second, boolean flag, Bundle bundle);

    void a(List<Bundle> list);

    abstract class a_2 implements h {
    }
}
