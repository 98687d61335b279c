/*
 * Runs when the process starts: it initialises the default shared-preferences helper, then
 * installs the crash handler as the process-wide uncaught-exception handler.
 */
package com.solvatro.iznote.app;

import android.app.Application;

import com.solvatro.iznote.util.DefaultSPHelper;

public class App extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        DefaultSPHelper.init(this);
        final CrashHandler crashHandler = CrashHandler.getInstance();  
         //注册crashHandler  
        crashHandler.init(getApplicationContext());  
    }

}
