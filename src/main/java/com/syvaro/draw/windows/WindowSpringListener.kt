/*
 * Moves an overlay window vertically along a spring, passing each spring value to the shared
 * controller's moveView. It calls the optional callback's onFinished when the window passes its
 * target or reaches it.
 */
package com.syvaro.draw.windows

import android.view.View
import android.view.WindowManager
import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.syvaro.draw.windows.floating.FloatingCallback

class WindowSpringListener(
        private val view: Window,
        private val t: Int,
        private val params: WindowManager.LayoutParams,
        private val callback: FloatingCallback?) : SimpleSpringListener() {

    override fun onSpringUpdate(spring: Spring) {
        WindowController.getController((view as View).context)
                .moveView(view, y = spring.currentValue.toInt())

        // Stop once the window has moved past its target, or finish when the spring settles
        when {
            // params is the object moveView just updated, so params.y is the new position. For
            // example, a target of 0 stops at y -2, and a target of 500 stops at y 502.
            t == 0 && t > params.y -> {
                spring.setAtRest()
                callback?.onFinished()
            }
            t != 0 && t < params.y -> {
                spring.setAtRest()
                callback?.onFinished()
            }
            spring.currentValue.toInt() == spring.endValue.toInt() -> callback?.onFinished()
        }
    }
}
