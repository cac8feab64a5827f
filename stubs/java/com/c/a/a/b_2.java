// Stand-in for a MirrorLink application-manager type (obfuscated name): MirrorLinkApplication only declares a field
// of it.
package com.c.a.a;

public interface b_2 {
}
