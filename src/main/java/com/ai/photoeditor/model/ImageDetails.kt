/*
 * Gson model for the image-detail reply: a status plus a list of records. Each record holds the
 * input image, mask and prompts, the output image, and a processing status and message.
 */
package com.ai.photoeditor.model

import com.google.gson.annotations.SerializedName

data class ImageDetails(
    @SerializedName("image_detail")
    val imageDetail: List<ImageDetail>,
    @SerializedName("status")
    val status: Int
) {
    /**
     * Every field is a String, including id and process_status, so callers compare them as text.
     */
    data class ImageDetail(
        @SerializedName("id")
        val id: String,
        @SerializedName("input_image")
        val inputImage: String,
        @SerializedName("input_mask")
        val inputMask: String,
        @SerializedName("input_prompts")
        val inputPrompts: String,
        @SerializedName("output_image")
        val outputImage: String,
        @SerializedName("process_msg")
        val processMsg: String,
        @SerializedName("process_status")
        val processStatus: String
    )
}
