package com.syvaro.draw.windows.drawings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.syvaro.draw.windows.Window
import com.syvaro.draw.windows.WindowController
import com.syvaro.draw.windows.WindowListener
import java.io.File

/**
 * Full-screen window that shows a picture to draw on, placed at the x/y that addToWindow gets.
 */
class DrawingCanvas(context: Context) : View(context), Window {

    private val listeners = ArrayList<WindowListener>()
    private var posX = 0
    private var posY = 0
    private var image: Bitmap? = null
    private var onDrawingFinished: PermissionListener? = null

    var isShowing = false
        private set

    override fun getCurrentX() = posX

    override fun setCurrentX(i: Int) {
        posX = i
    }

    override fun getCurrentY() = posY

    override fun setCurrentY(i: Int) {
        posY = i
    }

    override fun getWindowWidth() = ViewGroup.LayoutParams.MATCH_PARENT

    override fun getWindowHeight() = ViewGroup.LayoutParams.MATCH_PARENT

    override fun getPadding() = Gravity.TOP or Gravity.LEFT

    override fun getListeners() = listeners

    fun addListener(listener: WindowListener?) = Window.WindowHelper.addListener(this, listener)

    fun setOnDrawingFinished(listener: PermissionListener) {
        onDrawingFinished = listener
    }

    fun setImage(file: File) {
        image = BitmapFactory.decodeFile(file.path)
        invalidate()
    }

    override fun addToWindow(x: Int, y: Int, callback: Runnable?, listener: WindowListener?) {
        posX = x
        posY = y
        addListener(listener)
        WindowController.getController(context).addView(this)
        isShowing = true
        listeners.forEach { it.onShow() }
        callback?.run()
    }

    override fun removeFromWindow(x: Int, y: Int, callback: Runnable?, listener: WindowListener?) {
        WindowController.getController(context).removeView(this)
        isShowing = false
        listeners.forEach { it.onHide() }
        callback?.run()
    }

    override fun onDraw(canvas: Canvas) {
        image?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }
}
