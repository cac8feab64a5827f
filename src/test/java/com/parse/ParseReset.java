package com.parse;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric creates MainApplication afresh for each test in one JVM, and Parse may be initialized only once per
 * process: this drops Parse's state before each test's application starts.
 */
public class ParseReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Parse.destroy();
    }
}
