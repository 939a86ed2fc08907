package com.ai.photoeditor.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * The photo with the paint layer (drawingView) of the same size over it.
 */
class PhotoEditorView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    internal val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    val drawingView = DrawingView(context)

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(drawingView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
