// Stand-in for ML Kit's selfie Segmenter (com.google.mlkit:segmentation-selfie, not served here). No model can
// be had: each pixel's foreground likelihood grows from 0 to 1 with how far its colour lies from the average
// colour of the image's border.
package com.google.mlkit.vision.segmentation

import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

class Segmenter internal constructor() {

    fun process(image: InputImage): Task<SegmentationMask> {
        val bitmap = image.bitmapInternal!!
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val border = pixels.indices.filter { i ->
            i < width || i >= width * (height - 1) || i % width == 0 || i % width == width - 1
        }
        val red = border.map { Color.red(pixels[it]) }.average()
        val green = border.map { Color.green(pixels[it]) }.average()
        val blue = border.map { Color.blue(pixels[it]) }.average()
        val farthest = sqrt(3.0) * 255
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        for (pixel in pixels) {
            val dr = Color.red(pixel) - red
            val dg = Color.green(pixel) - green
            val db = Color.blue(pixel) - blue
            buffer.putFloat((sqrt(dr * dr + dg * dg + db * db) / farthest).toFloat())
        }
        buffer.rewind()
        return Tasks.forResult(SegmentationMask(buffer, width, height))
    }
}
