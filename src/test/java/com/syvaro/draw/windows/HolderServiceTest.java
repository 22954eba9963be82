/*
 * Drives HolderService under Robolectric from the outside. Building and creating the service puts
 * its floating button, the service's draggable field, on screen as an overlay window. Taps on the
 * button open and close that button's DrawingCanvas, and start commands can load an image into it.
 * Time passes only when idle advances the main looper's clock, so every check on fading, springing
 * or removal comes after a matching idle call. The helpers touch, tap and render are shared by all
 * tests, and the reset before each test keeps one test's WindowController from reaching the next.
 */
package com.syvaro.draw.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.syvaro.draw.utils.IntentActions;
import com.syvaro.draw.windows.drawings.DrawingCanvas;
import com.syvaro.draw.windows.floating.FloatingImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HolderServiceTest {

    // Each test is a new process to Robolectric, with a new window manager: the app's one
    // WindowController starts anew too.
    @Before
    public void newWindowController() throws Exception {
        // Field.set with a null target works because the field is static; writing null drops
        // whatever controller an earlier test left behind.
        Field instance = WindowController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * This moves the main looper's clock forward and runs every task that falls due. idle(0) runs
     * only what is already due, such as runnables posted by the code under test.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Every event has down and event time 0, so from the view's side no time passes between a DOWN
     * and its UP. The coordinates are the view's own, since the event skips any parent.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * The cast holds only for views added through the window manager.
     */
    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /**
     * This paints the view's current state into a fresh bitmap of its size. Real pixel values need
     * the NATIVE graphics mode that the pixel tests set.
     */
    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A DOWN and an UP at the same point with no move counts as a click. The canvas is returned
     * whether or not the tap opened it.
     */
    private static DrawingCanvas tap(FloatingImageView button) {
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        idle(0);
        return FloatingImageView.getDrawingCanvas(button);
    }

    private static FloatingImageView start() {
        FloatingImageView button = Robolectric.buildService(HolderService.class).create().get().draggable;
        idle(0);
        return button;
    }

    /**
     * Expects a 150×150 button at (0,100) in an overlay window that cannot take key focus. It
     * stays fully opaque through 2.9 s and rests at alpha 0.6 by 4.9 s.
     */
    @Test
    public void startAddsButtonThatFades() {
        FloatingImageView button = start();
        WindowManager.LayoutParams params = params(button);
        assertEquals(150, params.width);
        assertEquals(150, params.height);
        assertEquals(0, params.x);
        assertEquals(100, params.y);
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertTrue(button.isShown());
        assertEquals(4 * button.getResources().getDisplayMetrics().density, button.getElevation(), 0.01f);
        idle(2900);
        assertEquals(1f, button.getAlpha(), 0f);
        idle(2000);
        assertEquals(0.6f, button.getAlpha(), 0f);
    }

    /**
     * A drag moves the window by the finger's offset. From (0,100), moving from (10,10) to
     * (110,60) adds (100,50), giving (100,150).
     */
    @Test
    public void dragFollowsFingerAndSnapsToNearerEdge() {
        FloatingImageView button = start();
        idle(5000);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        idle(500);
        // Touching the faded button brings it back to full opacity within 500 ms.
        assertEquals(1f, button.getAlpha(), 0f);
        touch(button, MotionEvent.ACTION_MOVE, 110, 60);
        assertEquals(100, params(button).x);
        assertEquals(150, params(button).y);
        touch(button, MotionEvent.ACTION_UP, 110, 60);
        // A new touch stops the spring where the button is.
        touch(button, MotionEvent.ACTION_DOWN, 110, 60);
        idle(2000);
        assertEquals(100, params(button).x);
        // This move of 10 px from the DOWN at 110 leaves the button nearer its left side, so after
        // release it springs there. The check accepts x at or below zero, and the button's own x
        // must match its window params once the spring settles.
        touch(button, MotionEvent.ACTION_MOVE, 120, 60);
        touch(button, MotionEvent.ACTION_UP, 120, 60);
        idle(2000);
        assertTrue(params(button).x <= 0);
        assertEquals(button.getCurrentX(), params(button).x);
        // Not a click: the finger moved between down and up.
        assertFalse(FloatingImageView.getDrawingCanvas(button).isShowing());

        // A 240 px drag to the right makes the button snap to the right side instead.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 250, 10);
        touch(button, MotionEvent.ACTION_UP, 250, 10);
        idle(2000);
        assertTrue(params(button).x >= 320);

        // After a rotation the button snaps to the edge of the new, wider screen.
        RuntimeEnvironment.setQualifiers("+land");
        touch(button, MotionEvent.ACTION_DOWN, 300, 10);
        touch(button, MotionEvent.ACTION_MOVE, 400, 10);
        touch(button, MotionEvent.ACTION_UP, 400, 10);
        idle(2000);
        assertTrue(params(button).x >= 470);
    }

    /**
     * The canvas opens at (0,100), fills the screen, and has FLAG_ALT_FOCUSABLE_IM set with
     * FLAG_NOT_FOCUSABLE clear. Masking both flags and comparing with one checks both at once.
     */
    @Test
    public void tapOpensCanvasAndNextTapClosesIt() {
        FloatingImageView button = start();
        DrawingCanvas canvas = tap(button);
        assertTrue(canvas.isShowing());
        WindowManager.LayoutParams params = params(canvas);
        assertEquals(0, params.x);
        assertEquals(100, params.y);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                params.flags & (WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
        // While the canvas is open, the button moves to within 5 px of the top and does not fade.
        idle(5000);
        assertTrue(Math.abs(params(button).y) < 5);
        assertEquals(1f, button.getAlpha(), 0f);

        // A second tap detaches the canvas, and the button then fades again.
        tap(button);
        assertFalse(canvas.isShowing());
        assertFalse(canvas.isAttachedToWindow());
        idle(5000);
        assertEquals(0.6f, button.getAlpha(), 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startCommandOpensHandedImage() throws Exception {
        // Writes a 4×4 red PNG and names it through the companion before the service gets a start
        // command with loadBitmap set.
        File file = File.createTempFile("picture", ".png");
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HolderService.companion.setBitmapFile(file);
        HolderService service = Robolectric.buildService(HolderService.class,
                new Intent().putExtra("loadBitmap", true)).create().startCommand(0, 1).get();
        idle(0);
        DrawingCanvas canvas = FloatingImageView.getDrawingCanvas(service.draggable);
        assertTrue(canvas.isShowing());
        Bitmap shown = render(canvas);
        // (3,3) is the picture's last pixel and (4,4) the first one outside it, so the picture is
        // drawn unscaled at the corner with nothing behind it.
        assertEquals(Color.RED, shown.getPixel(3, 3));
        assertEquals(Color.TRANSPARENT, shown.getPixel(4, 4));

        // A second image while the canvas is open replaces the first.
        picture.eraseColor(Color.BLUE);
        // The same file is rewritten in blue; a second start command must show the new content on
        // the canvas that is already open.
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        service.onStartCommand(new Intent().putExtra("loadBitmap", true), 0, 2);
        idle(0);
        assertEquals(Color.BLUE, render(canvas).getPixel(3, 3));
    }

    @Test
    public void startCommandWithoutRequestOrFileOpensNothing() {
        HolderService service = Robolectric.buildService(HolderService.class).create().get();
        HolderService.companion.setBitmapFile(new File("picture.png"));
        service.onStartCommand(new Intent().putExtra("loadBitmap", false), 0, 1);
        service.onStartCommand(new Intent(), 0, 2);
        service.onStartCommand(null, 0, 3);
        HolderService.companion.setBitmapFile(null);
        service.onStartCommand(new Intent().putExtra("loadBitmap", true), 0, 4);
        idle(0);
        assertFalse(FloatingImageView.getDrawingCanvas(service.draggable).isShowing());
    }

    @Test
    public void destroyRemovesButtonAfterAnimationAndClearsFile() {
        HolderService service = Robolectric.buildService(HolderService.class).create().get();
        FloatingImageView button = service.draggable;
        idle(0);
        HolderService.companion.setBitmapFile(new File("picture.png"));
        // onDestroy clears the file at once but leaves the button attached until looper time
        // passes, within 1000 ms.
        service.onDestroy();
        assertTrue(button.isAttachedToWindow());
        assertNull(HolderService.companion.getBitmapFile());
        idle(1000);
        assertFalse(button.isAttachedToWindow());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void strokesFollowTheFinger() {
        // The first stroke runs along y=20 from x=20 through 60 to 100; the second, a DOWN and an
        // UP with no MOVE, runs along x=50 from y=200 to 260.
        DrawingCanvas canvas = tap(start());
        Bitmap before = render(canvas);
        touch(canvas, MotionEvent.ACTION_DOWN, 20, 20);
        touch(canvas, MotionEvent.ACTION_MOVE, 60, 20);
        touch(canvas, MotionEvent.ACTION_UP, 100, 20);
        touch(canvas, MotionEvent.ACTION_DOWN, 50, 200);
        touch(canvas, MotionEvent.ACTION_UP, 50, 260);
        Bitmap after = render(canvas);
        assertNotEquals(before.getPixel(40, 20), after.getPixel(40, 20));
        assertNotEquals(before.getPixel(80, 20), after.getPixel(80, 20));
        assertNotEquals(before.getPixel(50, 230), after.getPixel(50, 230));
        // Every pixel outside 5 px bands around both strokes must be unchanged. At density 1 the
        // stroke is 4 px wide with 2 px caps, so the bands hold its anti-aliased edges.
        for (int x = 0; x < after.getWidth(); x++) {
            for (int y = 0; y < after.getHeight(); y++) {
                boolean underStroke = (x >= 15 && x <= 105 && Math.abs(y - 20) <= 5)
                        || (Math.abs(x - 50) <= 5 && y >= 195 && y <= 265);
                if (!underStroke) {
                    assertEquals(before.getPixel(x, y), after.getPixel(x, y));
                }
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backFinishesDrawingAndSavesItOnlyWithPermission() {
        Application application = RuntimeEnvironment.getApplication();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        FloatingImageView button = start();
        DrawingCanvas canvas = tap(button);
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(canvas.isShowing());
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(canvas.isShowing());
        assertTrue(pictures.list() == null || pictures.list().length == 0);
        assertTrue(shadowOf(application).getBroadcastIntents().isEmpty());

        // With the permission granted, the same canvas is reopened and drawn on. Its rendering is
        // captured before BACK takes it off screen.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(button);
        touch(canvas, MotionEvent.ACTION_DOWN, 20, 20);
        touch(canvas, MotionEvent.ACTION_UP, 100, 20);
        Bitmap shown = render(canvas);
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(canvas.isShowing());
        // Exactly one PNG must be saved, matching the rendering's size and its pixel on the stroke
        // at (60,20), and exactly one broadcast with the drawing-finished action must go out.
        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        Bitmap drawing = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(shown.getWidth(), drawing.getWidth());
        assertEquals(shown.getHeight(), drawing.getHeight());
        assertEquals(shown.getPixel(60, 20), drawing.getPixel(60, 20));
        assertEquals(1, shadowOf(application).getBroadcastIntents().size());
        assertEquals(IntentActions.getDrawingFinishedAction(), shadowOf(application).getBroadcastIntents().get(0).getAction());
    }
}
