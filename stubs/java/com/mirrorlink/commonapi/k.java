// Stand-in for a MirrorLink Common API manager type (obfuscated name): MirrorLinkApplication only declares fields
// of it, and no car connects here.
package com.mirrorlink.commonapi;

public interface k {
}
