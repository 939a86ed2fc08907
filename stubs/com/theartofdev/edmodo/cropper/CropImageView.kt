// Stand-in for the crop view of the Android-Image-Cropper library (com.theartofdev.edmodo:android-image-cropper),
// which no registry here serves: shows the image with its crop window and crops for real.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class CropImageView(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private var bitmap: Bitmap? = null
    private var aspectX = 0
    private var aspectY = 0
    private val windowPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.WHITE
    }

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    override fun setImageBitmap(bm: Bitmap?) {
        bitmap = bm
        super.setImageBitmap(bm)
    }

    fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) {
        aspectX = aspectRatioX
        aspectY = aspectRatioY
        invalidate()
    }

    /**
     * Turns the image by the given degrees from where it is now.
     */
    fun rotateImage(degrees: Int) {
        val source = bitmap ?: return
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        setImageBitmap(Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true))
    }

    /**
     * The centred largest part of the image with the aspect ratio (the whole image when none is set).
     */
    val croppedImage: Bitmap?
        get() {
            val source = bitmap ?: return null
            val window = cropWindow(source)
            return Bitmap.createBitmap(source, window.left.toInt(), window.top.toInt(), window.width().toInt(), window.height().toInt())
        }

    private fun cropWindow(source: Bitmap): RectF {
        var w = source.width
        var h = source.height
        if (aspectX > 0 && aspectY > 0) {
            if (w.toLong() * aspectY > h.toLong() * aspectX) w = h * aspectX / aspectY else h = w * aspectY / aspectX
        }
        val left = ((source.width - w) / 2).toFloat()
        val top = ((source.height - h) / 2).toFloat()
        return RectF(left, top, left + w, top + h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val source = bitmap ?: return
        val window = cropWindow(source)
        imageMatrix.mapRect(window)
        window.offset(paddingLeft.toFloat(), paddingTop.toFloat())
        canvas.drawRect(window, windowPaint)
    }
}
