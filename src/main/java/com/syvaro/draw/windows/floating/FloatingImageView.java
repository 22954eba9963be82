/*
 * Implements the draggable floating button as an overlay Window that owns a DrawingCanvas.
 * addToWindow installs touch and click handling and registers the view with the WindowController.
 * Dragging updates the stored posX and posY and asks the controller to reposition the view, and
 * releasing springs the button to the nearer side edge. A tap opens or closes the canvas at the
 * button's position, and showImage opens it with a file. A Handler dims the button after idle time
 * unless the canvas is open, and each touch or canvas hide restarts that timer.
 */
package com.syvaro.draw.windows.floating;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.syvaro.draw.R;
import com.syvaro.draw.utils.ApiLevel;
import com.syvaro.draw.utils.IntentActions;
import com.syvaro.draw.screen.ScreenSize;
import com.syvaro.draw.windows.Window;
import com.syvaro.draw.windows.WindowController;
import com.syvaro.draw.windows.WindowController.WindowControllerProvider;
import com.syvaro.draw.windows.WindowListener;
import com.syvaro.draw.windows.drawings.DrawingCanvas;
import com.syvaro.draw.windows.drawings.PermissionListener;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({"ViewConstructor"})
public final class FloatingImageView extends AppCompatImageView implements Window {
    private final ArrayList<WindowListener> listeners = new ArrayList<>();
    private int posX;
    private int posY;

    @Override
    public int getCurrentX() {
        return this.posX;
    }

    @Override
    public void setCurrentX(int i) {
        this.posX = i;
    }

    @Override
    public int getCurrentY() {
        return this.posY;
    }

    @Override
    public void setCurrentY(int i) {
        this.posY = i;
    }

    @Override
    public ArrayList<WindowListener> getListeners() {
        return this.listeners;
    }

    // Parameter order is y before x, unlike the Window methods, which take x first.
    public FloatingImageView(final Context context, int positionY, int positionX) {
        super(context);
        this.posY = positionY;
        this.posX = positionX;
        this.drawingCanvas = new DrawingCanvas(context);
        // The no-argument Handler binds to the constructing thread's Looper, so the fade runnables
        // run on that thread.
        this.handler = new Handler();
        setupView();
        // Both permission outcomes close the canvas; only a granted permission also broadcasts the
        // drawing-finished action.
        this.drawingCanvas.setOnDrawingFinished((PermissionListener) new PermissionListener() {
            @Override
            public void onPermissionRationale() {
            }

            @Override
            public void onPermissionGranted() {
                context.sendBroadcast(new Intent(IntentActions.getDrawingFinishedAction()));
                // Mask 12 keeps the button's position and drops the callback and listener.
                WindowHelper.removeFromWindow(FloatingImageView.getDrawingCanvas(FloatingImageView.this), FloatingImageView.this.getCurrentX(), FloatingImageView.this.getCurrentY(), null, null, 12, null);
            }

            @Override
            public void onPermissionDenied() {
                WindowHelper.removeFromWindow(FloatingImageView.getDrawingCanvas(FloatingImageView.this), FloatingImageView.this.getCurrentX(), FloatingImageView.this.getCurrentY(), null, null, 12, null);
            }
        });
    }

    // Bits in mask select the defaults: positionY = 100, positionX = 0
    public FloatingImageView(Context context, int positionY, int positionX, int mask) {
        // HolderService passes mask 6 (bits 2 and 4), which takes both defaults: y 100, x 0.
        this(context, (mask & 2) != 0 ? 100 : positionY, (mask & 4) != 0 ? 0 : positionX);
    }

    private final DrawingCanvas drawingCanvas;
    private final Handler handler;

    private final void setupView() {
        setImageResource(R.drawable.ic_pencil);
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round));
        // Elevation exists only from Lollipop on, so older devices draw the button without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(getContext().getResources().getDimension(R.dimen.qda_design_appbar_elevation));
        }
    }

    @Override
    public int getWindowWidth() {
        // Fixed 150-pixel width; getWindowHeight returns the same value.
        return 150;
    }

    @Override
    public void addToWindow(int newX, int newY, Runnable runnable, WindowListener windowListener) {
        // Single-element arrays let the anonymous listeners below change values captured from this
        // method.
        final float[] offsetX = {0f};
        final float[] offsetY = {0f};
        final SpringSystem springSystem = SpringSystem.create();
        // Kept in an array so ACTION_UP can swap in a new spring and ACTION_DOWN can stop
        // whichever one is running.
        final Spring[] mySpringX = {springSystem.createSpring()};
        Context context = getContext();
        final ScreenSize screenSize = new ScreenSize(context);
        // -1 means no press has been recorded yet.
        final float[] downXPointer = {-1.0f};
        setOnTouchListener((OnTouchListener) new OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                int finalPosition;
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Restores the full opacity that scheduleFadeOut may have dimmed.
                    FloatingImageView.this.animate().alpha(1.0f).setDuration(300L).start();
                    mySpringX[0].setAtRest();
                    // The view-local x, compared on ACTION_UP to tell a tap from a drag.
                    downXPointer[0] = motionEvent.getX();
                    // Stores the offset from finger to position so the grab point stays under the
                    // finger. For example, x 200 touched at raw 230 gives -30, and moving to raw
                    // 330 puts x at 300.
                    offsetX[0] = FloatingImageView.this.getCurrentX() - motionEvent.getRawX();
                    offsetY[0] = FloatingImageView.this.getCurrentY() - motionEvent.getRawY();
                } else if (action == MotionEvent.ACTION_UP) {
                    FloatingImageView.this.scheduleFadeOut();
                    // Snap to whichever screen edge is closer, measured now as the screen may have
                    // rotated
                    int screenWidth = screenSize.getWidth();
                    // With a width of 1080 and a release at raw x 700, 380 < 700 gives a target of
                    // 1080; a release at raw x 300 gives 0.
                    finalPosition = ((float) screenWidth) - motionEvent.getRawX() < motionEvent.getRawX() ? screenWidth : 0;
                    // Exact equality means any horizontal movement cancels the tap. The click is
                    // fired by hand because this listener consumes every event.
                    if (downXPointer[0] == motionEvent.getX()) {
                        FloatingImageView.this.callOnClick();
                    }
                    // A fresh spring starts from the current x, so the snap begins where the
                    // finger let go.
                    mySpringX[0] = springSystem.createSpring();
                    mySpringX[0].setCurrentValue((double) FloatingImageView.this.getCurrentX());
                    mySpringX[0].setEndValue((double) finalPosition);
                    mySpringX[0].addListener((SpringListener) new SimpleSpringListener() {
                        @Override
                        public void onSpringUpdate(Spring spring) {
                            // Each update writes the spring value into posX and has the controller
                            // move the view there.
                            FloatingImageView.this.setCurrentX((int) spring.getCurrentValue());
                            WindowController.WindowControllerProvider.getController(FloatingImageView.this.getContext()).moveView((Window) FloatingImageView.this);
                            // Stop the spring once it passes the target edge
                            if (finalPosition == 0 && finalPosition > FloatingImageView.this.getCurrentX()) {
                                spring.setAtRest();
                            } else if (finalPosition != 0 && finalPosition < FloatingImageView.this.getCurrentX()) {
                                spring.setAtRest();
                            }
                        }
                    });
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // The y set here is final, because the release only springs the horizontal
                    // position.
                    FloatingImageView.this.setCurrentX((int) (motionEvent.getRawX() + offsetX[0]));
                    FloatingImageView.this.setCurrentY((int) (motionEvent.getRawY() + offsetY[0]));
                    WindowController.WindowControllerProvider.getController(FloatingImageView.this.getContext()).moveView((Window) FloatingImageView.this);
                }
                // Returning true consumes every event, so the view's own click detection never
                // runs.
                return true;
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                // A tap while the canvas is open closes it instead of opening another.
                if (FloatingImageView.getDrawingCanvas(FloatingImageView.this).isShowing()) {
                    Window.WindowHelper.removeFromWindow(FloatingImageView.getDrawingCanvas(FloatingImageView.this), FloatingImageView.this.getCurrentX(), FloatingImageView.this.getCurrentY(), null, null, 12, null);
                    return;
                }
                WindowControllerProvider windowController = WindowController.WindowControllerProvider;
                Context context = FloatingImageView.this.getContext();
                windowController.getController(context).animateView((Window) FloatingImageView.this, 0);
                // Its onHide restarts the fade timer once the canvas closes, because the timer
                // skips dimming while the canvas shows.
                FloatingImageView.getDrawingCanvas(FloatingImageView.this).addListener((WindowListener) new WindowListener() {
                    @Override
                    public void onShow() {
                        WindowListener.WindowListenerDefaults.onShowDefault(this);
                    }

                    @Override
                    public void onHide() {
                        FloatingImageView.this.scheduleFadeOut();
                    }
                });
                // The canvas opens at the button's current position.
                Window.WindowHelper.addToWindow(FloatingImageView.getDrawingCanvas(FloatingImageView.this), FloatingImageView.this.getCurrentX(), FloatingImageView.this.getCurrentY(), null, null, 12, null);
            }
        });
        WindowController.WindowControllerProvider.getController(getContext()).addView((Window) this);
        // The entry animation uses the stored posX and posY.
        ApiLevel.animateIn(this, getCurrentX(), getCurrentY(), 200.0f);
        // Starts the idle timer so an untouched button dims.
        scheduleFadeOut();
    }

    public final void showImage(final File image) {
        // A canvas that is already open just takes the new image.
        if (this.drawingCanvas.isShowing()) {
            this.drawingCanvas.setImage(image);
            return;
        }
        WindowController.WindowControllerProvider.getController(getContext()).animateView((Window) this, 0);
        // Mask 8 keeps the position and callback but drops the listener. The image reaches the
        // canvas through the callback given to its addToWindow, not before the canvas is added.
        Window.WindowHelper.addToWindow(this.drawingCanvas, getCurrentX(), getCurrentY(), new Runnable() {
            @Override
            public final void run() {
                FloatingImageView.getDrawingCanvas(FloatingImageView.this).setImage(image);
            }
        }, null, 8, null);
    }

    @Override
    public int getWindowHeight() {
        return 150;
    }

    @Override
    public void removeFromWindow(int x, int y, Runnable runnable, WindowListener windowListener) {
        // The view is removed from the controller only inside the runnable given to animateOut, so
        // it stays registered until that runnable runs.
        ApiLevel.animateOut(this, 0, 0, 0.0f, new Runnable() {
            @Override
            public final void run() {
                WindowControllerProvider windowController = WindowController.WindowControllerProvider;
                Context context = FloatingImageView.this.getContext();
                windowController.getController(context).removeView((Window) FloatingImageView.this);
            }
        }, 7, null);
    }

    @Override
    public int getGravity() {
        return Gravity.TOP | Gravity.LEFT;
    }

    // Static accessor used by the anonymous listeners and by HolderService to reach the canvas.
    public static final DrawingCanvas getDrawingCanvas(FloatingImageView $this) {
        return $this.drawingCanvas;
    }

    public final void scheduleFadeOut() {
        // Clearing every pending message first leaves only the newest timer. For example, a call 2
        // s into a wait restarts the full 3 s.
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // Checked when the timer fires, so a canvas opened during the wait stops the
                // dimming.
                if (!FloatingImageView.this.drawingCanvas.isShowing()) {
                    FloatingImageView.this.animate().alpha(0.6f).setDuration(1000L).start();
                }
            }
        }, 3000L);
    }
}
