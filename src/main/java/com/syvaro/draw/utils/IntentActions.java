package com.syvaro.draw.utils;

/**
 * Broadcast actions the app sends, under its own package.
 */
public final class IntentActions {
    private IntentActions() {
    }

    public static String getDrawingFinishedAction() {
        return "com.syvaro.draw.DRAWING_FINISHED";
    }
}
