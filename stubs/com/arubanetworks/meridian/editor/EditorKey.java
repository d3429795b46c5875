package com.arubanetworks.meridian.editor;

/**
 * Stand-in for the Meridian SDK's key of an app or map, written from the app's callers: it only
 * holds an id.
 */
public class EditorKey {

    private final String mId;

    private EditorKey(String id) {
        mId = id;
    }

    public static EditorKey forApp(String id) {
        return new EditorKey(id);
    }

    public String getId() {
        return mId;
    }
}
