// Replacement for the GPX writer (obfuscated name): turns a GPX document into GPX 1.1 XML.
package com.b.a;

import com.b.a.a.e_2;

public class b_2 {
    public String a(e_2 document) {
        return document.toString();
    }
}
