/*
 * Adds, moves, animates and removes overlay windows through the system WindowManager, keeping each
 * window's layout parameters in a concurrent map keyed by the window. addView must run first,
 * because it builds and stores the parameters that moveView updates and animateView reads.
 * removeView detaches the view and drops its entry. The companion creates one controller lazily
 * and hands it back on later calls; the spring listener uses it to call moveView on each animation
 * frame.
 */
package com.syvaro.draw.windows

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.facebook.rebound.SpringSystem
import com.syvaro.draw.utils.ApiLevel
import com.syvaro.draw.windows.drawings.DrawingCanvas
import com.syvaro.draw.windows.floating.FloatingCallback
import java.util.concurrent.ConcurrentHashMap

internal class WindowController private constructor(context: Context) {

    private val windowManager: WindowManager
    private val layoutParamsByView: ConcurrentHashMap<Window, WindowManager.LayoutParams>

    init {
        this.windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        this.layoutParamsByView = ConcurrentHashMap<Window, WindowManager.LayoutParams>()
    }

    fun addView(view: Window) {
        // The window type is TYPE_APPLICATION_OVERLAY from Android O onward and TYPE_SYSTEM_ALERT
        // before that. A DrawingCanvas stays focusable with FLAG_ALT_FOCUSABLE_IM, while every
        // other window gets FLAG_NOT_FOCUSABLE. Every Window passed here must also be a View.
        val params = WindowManager.LayoutParams(
                view.windowWidth,
                view.windowHeight,
                if (ApiLevel.isAtLeast((view as View).context, Build.VERSION_CODES.O))
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                ((if (view is DrawingCanvas) WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                        or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED),
                PixelFormat.TRANSPARENT)
        params.gravity = view.gravity
        params.x = view.currentX
        params.y = view.currentY
        // The parameters are stored before the view is attached so that later moves find them;
        // adding the same view again replaces its entry.
        layoutParamsByView[view] = params
        windowManager.addView(view as View, params)
    }

    /**
     * The defaults keep the current coordinates, so moveView(view, y = 200) changes only y. The
     * stored parameters are changed in place and pushed to the WindowManager, so the view is
     * expected to have been added first.
     */
    @JvmOverloads
    fun moveView(view: Window,
                 x: Int = view.currentX,
                 y: Int = view.currentY) {
        view.currentX = x
        view.currentY = y
        layoutParamsByView[view]?.x = x
        layoutParamsByView[view]?.y = y
        layoutParamsByView[view]?.gravity = view.gravity
        windowManager.updateViewLayout(view as View, layoutParamsByView[view])
    }

    @JvmOverloads
    fun animateView(v: Window,
                    position: Int,
                    callback: FloatingCallback? = null) {
        // Every call builds a new spring system that animates from the stored y to position, and
        // the listener moves the window on each update.
        val spring = SpringSystem.create().createSpring()
        // Throws when the view was never added or has already been removed.
        val layoutParams = layoutParamsByView[v] ?: throw IllegalStateException()
        spring.setCurrentValue(layoutParams.y.toDouble())
        spring.setEndValue(position.toDouble())
        spring.addListener(WindowSpringListener(v, position, layoutParams, callback))
    }

    /**
     * The view is removed at once and its parameters are forgotten, so later moves of it find no
     * entry.
     */
    fun removeView(view: Window) {
        windowManager.removeViewImmediate(view as View)
        layoutParamsByView.remove(view)
    }

    companion object WindowControllerProvider {

        private var instance: WindowController? = null

        /**
         * The first call builds the controller from its context; later calls return that instance
         * and ignore their own context.
         */
        fun getController(context: Context): WindowController = instance
                ?: WindowController(context).also { instance = it }
    }
}
