/*
 * Gson model for the upload reply, with id, uid, a status code and a message.
 */
package com.ai.photoeditor.model

import com.google.gson.annotations.SerializedName

data class ImageAdd(
    @SerializedName("id")
    val id: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("status")
    val status: Int,
    @SerializedName("uid")
    val uid: String
)
