// Replacement for the GPX writer's descriptive data (obfuscated name): the name a route is given.
package com.b.a.a;

public class h {
    String name;

    public void a(String name) {
        this.name = name;
    }
}
