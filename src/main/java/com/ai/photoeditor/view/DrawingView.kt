/*
 * Keeps finger strokes as an ordered list of path and paint pairs. A down event starts a new
 * stroke whose Paint copies the current shapeBuilder and erasing values, and move and up events
 * extend only the last path. So later brush changes never alter strokes already drawn. onDraw
 * replays the custom bitmap and then every stroke in order, undo drops the newest stroke, and
 * clear drops all of them along with the bitmap.
 */
package com.ai.photoeditor.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import android.view.View
import com.ai.photoeditor.view.shape.ShapeBuilder

/**
 * The paint layer of PhotoEditorView: a custom bitmap and the finger strokes over it, on a
 * transparent background. Erasing strokes clear paint below them, custom bitmap included.
 */
class DrawingView(context: Context) : View(context) {
    /**
     * Each stroke keeps the Paint it was started with, so undo can remove an eraser stroke and
     * bring the paint back.
     */
    private val strokes = ArrayList<Pair<Path, Paint>>()
    private var customBitmap: Bitmap? = null
    var shapeBuilder = ShapeBuilder()
    var drawingEnabled = false
    var erasing = false

    fun undo() {
        // On an empty list, undo only redraws.
        if (strokes.isNotEmpty()) strokes.removeAt(strokes.size - 1)
        invalidate()
    }

    fun clear() {
        strokes.clear()
        // Only clear drops the custom bitmap; undo never does.
        customBitmap = null
        invalidate()
    }

    fun setCustomBitmap(bitmap: Bitmap) {
        customBitmap = bitmap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A layer of its own, so that erasing clears paint only, never what lies beneath.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        // Drawn unscaled at the top-left corner, beneath all strokes.
        customBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        for ((path, paint) in strokes) canvas.drawPath(path, paint)
        canvas.restoreToCount(layer)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returns false so the touch is not consumed while painting is off.
        if (!drawingEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                    strokeWidth = shapeBuilder.shapeSize
                    color = shapeBuilder.shapeColor
                    // CLEAR turns the stroke's pixels transparent within the layer opened in
                    // onDraw.
                    if (erasing) xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                }
                strokes.add(Path().apply { moveTo(event.x, event.y) } to paint)
            }
            // A move or up event with no stroke before it is ignored; each event adds only its
            // latest point.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> strokes.lastOrNull()?.first?.lineTo(event.x, event.y)
        }
        invalidate()
        return true
    }
}
