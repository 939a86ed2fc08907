// Stand-in for ML Kit's SegmentationMask (com.google.mlkit:segmentation-selfie, not served here):
// one float foreground likelihood a pixel, row by row.
package com.google.mlkit.vision.segmentation

import java.nio.ByteBuffer

class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)
