package com.syvaro.draw.windows

import android.view.View
import android.view.WindowManager
import com.a.a.d
import com.a.a.e
import com.syvaro.draw.windows.floating.FloatingCallback

/**
 * Moves an added window's y toward t, the target given to animateView.
 */
class WindowSpringListener(
        private val view: Window,
        private val t: Int,
        private val params: WindowManager.LayoutParams,
        private val callback: FloatingCallback?) : d() {

    override fun a(spring: e) {
        // moveView writes into the same params object held here, so params.y below is the position
        // just applied.
        WindowController.getController((view as View).context)
                .moveView(view, y = spring.c().toInt())

        // Stop once the window has moved past its target, or finish when the spring settles
        when {
            t == 0 && t > params.y -> {
                spring.a()
                callback?.onFinished()
            }
            t != 0 && t < params.y -> {
                spring.a()
                callback?.onFinished()
            }
            spring.c().toInt() == spring.d().toInt() -> callback?.onFinished()
        }
    }
}
