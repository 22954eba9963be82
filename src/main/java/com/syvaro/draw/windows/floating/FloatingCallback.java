/*
 * Single-method callback signalling that some work has finished.
 */
package com.syvaro.draw.windows.floating;

public interface FloatingCallback {
    void onFinished();
}
