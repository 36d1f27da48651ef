/*
 * Keeps a debug flag and a test quiz version in one shared instance, loaded from SharedPreferences
 * by initState; until that runs, they read false and 0.
 */
package com.drasano.emojipoptw;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Debug switch and test quiz version, read from the SharedPreferences file "DebugState"
 * (keys "debug" and "version").
 */
public class DebugState {
    /**
     * One instance for the whole process; callers reach it through sharedState.
     */
    private static final DebugState STATE = new DebugState();

    private boolean debug;
    private long version;

    public static DebugState sharedState() {
        return STATE;
    }

    /** Reloads both values; in debug mode a toast names the mode and the version. */
    public void initState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DebugState", Context.MODE_PRIVATE);
        debug = prefs.getBoolean("debug", false);
        // Absent keys give the defaults false and 0, so a fresh install runs in normal mode.
        version = prefs.getLong("version", 0);
        if (debug) {
            Toast.makeText(context, "Debug mode, quiz version " + version, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isDebug() {
        return debug;
    }

    public long getVersion() {
        return version;
    }
}
