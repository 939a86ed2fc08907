/*
 * Declares the Retrofit endpoints, relative to the base URL set in ApiClient. They cover a
 * multipart upload of an image, its mask and prompt text, a plain list of prompts, and a
 * form-encoded lookup of one image's details.
 */
package com.ai.photoeditor.api

import com.ai.photoeditor.model.ImageAdd
import com.ai.photoeditor.model.ImageDetails
import com.ai.photoeditor.model.PromptList
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface Api {

    /**
     * The caller builds both image parts; the Authorization value is sent exactly as passed.
     */
    @Multipart
    @POST("image_add.php")
    fun addImage(
        @Header("Authorization") token: String,
        @Part originalImage: MultipartBody.Part, // File as multipart
        @Part maskImage: MultipartBody.Part, // File as multipart
        @Part("input_prompts") input_prompts: RequestBody // Text as RequestBody
    ): Call<ImageAdd>

    /**
     * Sends no token and no body.
     */
    @POST("prompt_list.php")
    fun getPromptList(): Call<PromptList>

    /**
     * id and uid are sent as form fields together with the Authorization header.
     */
    @FormUrlEncoded
    @POST("image_detail_list.php")
    fun getImageDetails(
        @Header("Authorization") token: String,
        @Field("id") id:  String,
        @Field("uid") uid:  String,
    ): Call<ImageDetails>
}
