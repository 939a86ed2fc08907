package com.ai.photoeditor.view.shape

/**
 * Kinds of stroke the editor draws.
 */
enum class ShapeType {
    Brush
}
