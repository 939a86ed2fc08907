/*
 * Holds one lazily built Retrofit instance, with Gson parsing replies and 60-second read and
 * connect timeouts.
 */
package com.ai.photoeditor.api

import com.ai.photoeditor.utils.Constants
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private var retrofit: Retrofit? = null

    val client: Retrofit
        get() {
            // A new OkHttpClient is built on every read of client, but only the one used on the
            // first read stays in Retrofit.
            val httpClient =
                OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).connectTimeout(60, TimeUnit.SECONDS).build()

            if (retrofit == null) {
                retrofit = Retrofit.Builder().baseUrl(Constants.BASE_URL).client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            return retrofit!!
        }
}
