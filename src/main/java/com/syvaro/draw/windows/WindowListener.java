package com.syvaro.draw.windows;

public interface WindowListener {
    void onHide();

    void onShow();

    /**
     * Static helpers that supply default behaviour for listener methods.
     */
    final class WindowListenerDefaults {
        // onShow does nothing by default
        public static void onShowDefault(WindowListener listener) {
        }
    }
}
