/*
 * Application subclass whose startup runs only the default Application initialization.
 */
package com.melbeno.app;

import android.app.Application;

public class ConfApp extends Application {
    @Override public void onCreate() { super.onCreate(); }
}
