package com.ai.photoeditor.view

import android.content.Context
import android.graphics.Bitmap
import com.ai.photoeditor.view.shape.ShapeBuilder

/**
 * Drives a PhotoEditorView: the photo it shows and the painting on its drawingView.
 */
class PhotoEditor private constructor(private val view: PhotoEditorView) {

    class Builder(context: Context, private val photoEditorView: PhotoEditorView) {
        fun build() = PhotoEditor(photoEditorView)
    }

    fun setOriginalBitmap(bitmap: Bitmap) {
        view.imageView.setImageBitmap(bitmap)
    }

    /**
     * Turns painting with the finger on or off; turning it on leaves erasing.
     */
    fun setBrushDrawingMode(on: Boolean) {
        view.drawingView.drawingEnabled = on
        view.drawingView.erasing = false
    }

    fun setShape(shapeBuilder: ShapeBuilder) {
        view.drawingView.shapeBuilder = shapeBuilder
    }

    /**
     * The next strokes erase paint.
     */
    fun brushEraser() {
        view.drawingView.drawingEnabled = true
        view.drawingView.erasing = true
    }

    fun undo() = view.drawingView.undo()

    fun clearAllViews() = view.drawingView.clear()

    fun setCustomBitmap(bitmap: Bitmap) = view.drawingView.setCustomBitmap(bitmap)
}
