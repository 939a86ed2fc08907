// Stand-in for ML Kit's Segmentation entry point (com.google.mlkit:segmentation-selfie, not served here).
package com.google.mlkit.vision.segmentation

import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions

object Segmentation {
    @JvmStatic
    fun getClient(options: SelfieSegmenterOptions) = Segmenter()
}
