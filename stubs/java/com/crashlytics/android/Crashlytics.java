// Stand-in for Crashlytics (crash reporting): only handed to Fabric.with, which does nothing here.
package com.crashlytics.android;

public class Crashlytics {
}
