package com.arubanetworks.meridian;

import android.content.Context;

/**
 * Stand-in for the Meridian indoor-location SDK, which no registry serves. Written from the app's
 * callers: configure only keeps the application context, the shared instance only the editor token.
 */
public final class Meridian {

    private static final Meridian sShared = new Meridian();
    private static Context sContext;
    private String mEditorToken;

    private Meridian() {
    }

    public static void configure(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Meridian getShared() {
        return sShared;
    }

    public void setEditorToken(String editorToken) {
        mEditorToken = editorToken;
    }
}
