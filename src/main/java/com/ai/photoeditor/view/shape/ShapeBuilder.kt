package com.ai.photoeditor.view.shape

import android.graphics.Color

/**
 * Size (in pixels), colour and type of the strokes drawn next. Each setter returns the builder,
 * so one builder can be changed and handed to PhotoEditor.setShape again.
 */
class ShapeBuilder {
    var shapeSize = 25f
        private set
    var shapeColor = Color.BLACK
        private set
    var shapeType = ShapeType.Brush
        private set

    fun withShapeSize(size: Float): ShapeBuilder {
        shapeSize = size
        return this
    }

    fun withShapeColor(color: Int): ShapeBuilder {
        shapeColor = color
        return this
    }

    fun withShapeType(type: ShapeType): ShapeBuilder {
        shapeType = type
        return this
    }
}
