/*
 * Keeps the floating pencil button on screen for as long as the service runs. onCreate builds a
 * FloatingImageView and adds it to the window, and onDestroy removes it along with any open
 * drawing canvas. A static bitmap file, reached through the Companion, is shared between callers
 * and the service. A start intent with the loadBitmap extra set to true opens that file on the
 * button's canvas, so the file must be set before that start command arrives; destroying the
 * service clears it.
 */
package com.syvaro.draw.windows;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.syvaro.draw.windows.floating.FloatingImageView;

import java.io.File;

public final class HolderService extends Service {

    public static final Companion companion = new Companion();

    public FloatingImageView draggable;

    public static final class Companion {
        public final File getBitmapFile() {
            return HolderService.bitmapFile;
        }

        public final void setBitmapFile(File file) {
            HolderService.bitmapFile = file;
        }

        private  Companion() {
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not offered, so clients can only start the service.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Mask 6 takes both constructor defaults, so the button starts at y 100, x 0.
        this.draggable = new FloatingImageView((Context) this, 0, 0, 6);
        FloatingImageView floatingImageView = this.draggable;
        Window.WindowHelper.addToWindow(floatingImageView, 0, 0, null, null, 15, null);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        FloatingImageView floatingImageView = this.draggable;
        Window.WindowHelper.removeFromWindow(floatingImageView, 0, 0, null, null, 15, null);
        // An open canvas goes with the button.
        if (FloatingImageView.getDrawingCanvas(floatingImageView).isShowing()) {
            Window.WindowHelper.removeFromWindow(FloatingImageView.getDrawingCanvas(floatingImageView), 0, 0, null, null, 15, null);
        }
        // Clearing the shared file stops a later service instance from reopening a stale image.
        companion.setBitmapFile((File) null);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a sticky service can receive on restart, counts as no load request.
        boolean booleanExtra = intent != null ? intent.getBooleanExtra("loadBitmap", false) : false;
        if (booleanExtra && companion.getBitmapFile() != null) {
            FloatingImageView floatingImageView = this.draggable;
            File bitmapFile2 = companion.getBitmapFile();
            floatingImageView.showImage(bitmapFile2);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static File bitmapFile;
}
