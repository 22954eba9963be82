/*
 * Shows a full-screen overlay with a decoded picture at its top-left corner and red finger strokes
 * drawn over it. On BACK it writes what the view renders to a PNG in the public Pictures folder.
 * addToWindow and removeFromWindow attach and detach it through WindowController and tell the
 * registered WindowListeners. Touch events grow the strokes list that onDraw paints. onKeyUp only
 * reports the outcome to the PermissionListener given to setOnDrawingFinished; it neither hides
 * the view nor sends anything itself.
 */
package com.syvaro.draw.windows.drawings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.syvaro.draw.windows.Window
import com.syvaro.draw.windows.WindowController
import com.syvaro.draw.windows.WindowListener
import java.io.File
import java.io.FileOutputStream

/**
 * Full-screen window that shows a picture to draw on with a finger, placed at the x/y that
 * addToWindow gets. BACK finishes the drawing: it is saved to Pictures when the app may write there.
 */
class DrawingCanvas(context: Context) : View(context), Window {

    private val listeners = ArrayList<WindowListener>()
    private var posX = 0
    private var posY = 0
    private var image: Bitmap? = null
    private var onDrawingFinished: PermissionListener? = null
    private val strokes = ArrayList<Path>()
    /**
     * The width scales with screen density: at density 2 the line is 8 px wide, and the round caps
     * reach 4 px past each end point.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 4 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }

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

    override fun getGravity() = Gravity.TOP or Gravity.LEFT

    override fun getListeners() = listeners

    fun addListener(listener: WindowListener?) = Window.WindowHelper.addListener(this, listener)

    fun setOnDrawingFinished(listener: PermissionListener) {
        onDrawingFinished = listener
    }

    /**
     * decodeFile returns null for a missing or unreadable file, and onDraw then shows only the
     * strokes; invalidate makes a newly set picture appear at once.
     */
    fun setImage(file: File) {
        image = BitmapFactory.decodeFile(file.path)
        invalidate()
    }

    override fun addToWindow(x: Int, y: Int, callback: Runnable?, listener: WindowListener?) {
        posX = x
        posY = y
        addListener(listener)
        WindowController.getController(context).addView(this)
        // isShowing is set before onShow goes out, so any listener that reads it already sees
        // true.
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
        // The picture is drawn unscaled at 0,0, so a 4×4 picture covers only the top-left 4×4
        // pixels; the strokes are painted over it in the order they were made.
        image?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        strokes.forEach { canvas.drawPath(it, strokePaint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Each DOWN starts a new path, and MOVE and UP extend the newest one: DOWN (20,20),
            // MOVE (60,20), UP (100,20) makes one line along y=20 from x=20 to x=100.
            MotionEvent.ACTION_DOWN -> strokes.add(Path().apply { moveTo(event.x, event.y) })
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> strokes.last().lineTo(event.x, event.y)
        }
        invalidate()
        // Returning true claims the gesture; without it the view would get no MOVE or UP after a
        // DOWN.
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK || !isShowing) {
            return super.onKeyUp(keyCode, event)
        }
        // Without the write permission nothing is saved and only onPermissionDenied is called;
        // BACK is consumed either way.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            pictures.mkdirs()
            val drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // draw runs the view's whole drawing, picture and strokes, into a bitmap the size of
            // the view.
            draw(Canvas(drawing))
            // The millisecond time in the name gives each save its own file, and use closes the
            // stream even if compress throws.
            FileOutputStream(File(pictures, "drawing_${System.currentTimeMillis()}.png")).use {
                drawing.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            onDrawingFinished?.onPermissionGranted()
        } else {
            onDrawingFinished?.onPermissionDenied()
        }
        return true
    }
}
