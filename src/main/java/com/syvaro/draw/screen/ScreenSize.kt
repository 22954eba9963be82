/*
 * Reports the default display's current width and height, querying the display again on every
 * property read and reusing one Point for the result.
 */
package com.syvaro.draw.screen

import android.content.Context
import android.graphics.Point
import android.view.Display
import android.view.WindowManager

internal class ScreenSize(context: Context) {
    private val display: Display
    private val size: Point

    val width: Int
        get() = refreshSize().x

    val height: Int
        get() = refreshSize().y

    init {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        display = windowManager.defaultDisplay
        size = Point()
    }

    /**
     * Overwrites the shared Point in place and returns it, so a caller should read x or y at once
     * rather than keep the Point.
     */
    private fun refreshSize(): Point {
        display.getSize(size)
        return size
    }
}
