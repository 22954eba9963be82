/*
 * Runs HolderService once under Robolectric, as a start would. It optionally names an image file
 * through the companion, lets the main looper run, and prints each view held by the shadow window
 * manager with its position, size and visibility.
 */
package com.syvaro.draw.windows;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;

/**
 * The start: runs HolderService as Android would and prints its overlay windows. Run with
 * mvn -q test -Dtest=StartHolderService, adding -Dimage=picture.png to hand it an image.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHolderService {
    @Test
    public void start() {
        // The image system property decides both whether the intent asks for a bitmap and which
        // file is named.
        String image = System.getProperty("image");
        ServiceController<HolderService> service = Robolectric.buildService(HolderService.class,
                new Intent().putExtra("loadBitmap", image != null)).create();
        if (image != null) {
            // The file is named before the start command runs, since the tests show the command
            // reads it then.
            HolderService.companion.setBitmapFile(new File(image));
        }
        // Runs onStartCommand with flags 0 and start id 1.
        service.startCommand(0, 1);
        // idle runs every main-looper task already due, including posted ones, without moving the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists the views added through this window manager, here the service's overlay
        // windows.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            System.out.println(view.getClass().getSimpleName() + " x=" + params.x + " y=" + params.y
                    + " width=" + view.getWidth() + " height=" + view.getHeight() + " shown=" + view.isShown());
        }
    }
}
