package com.syvaro.draw.windows.drawings;

/**
 * Told how a finished drawing went, by whether the app may write it out.
 */
public interface PermissionListener {
    void onPermissionRationale();

    void onPermissionGranted();

    void onPermissionDenied();
}
