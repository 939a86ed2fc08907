/*
 * Wraps the private "AIPhoto" SharedPreferences in typed properties: two boolean flags and a list
 * of prompt strings stored as one JSON array. Every getter reads the stored value afresh and every
 * setter writes it with apply(), so the object itself caches nothing. The nested Gson adapters
 * turn a Uri into its string form and back; because the list holds plain strings, they take effect
 * only if Uri values are serialized.
 */
package com.ai.photoeditor.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class Prefs (context: Context) {

    val PREFS_FILENAME = "AIPhoto"
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
    val IS_PRO = "isPro"
    val IS_INTRO  = "isIntro"
    val PROMPT_LIST = "prompt_list"

    /**
     * Reads false until the flag is first set.
     */
    var isPro: Boolean
        get() = prefs.getBoolean(IS_PRO, false)
        set(value) = prefs.edit().putBoolean(IS_PRO, value).apply()

    var isIntro: Boolean
        get() = prefs.getBoolean(IS_INTRO,false)
        set(state) = prefs.edit().putBoolean(IS_INTRO,state).apply()

    var promptList: ArrayList<String>
        get(){
            // A missing key yields "", which maps to an empty list; the getter returns a new list
            // each time, so changes to it persist only when it is assigned back through the
            // setter.
            val serializedObject: String? = prefs.getString(PROMPT_LIST,"")
            val type = object : TypeToken<ArrayList<String>>() {}.type
            return if(serializedObject == ""){
                ArrayList()
            } else {
                GsonBuilder().registerTypeAdapter(Uri::class.java, UriDeserializer()).create().fromJson<ArrayList<String>>(serializedObject, type)
            }
        }
        set(value) {
            val type = object : TypeToken<ArrayList<String>>() {}.type
            // Saves the whole list as one JSON array, so ["a","b"] is stored as that exact text.
            val serializedObject = GsonBuilder().registerTypeAdapter(Uri::class.java, UriSerializer()).create().toJson(value, type)
            prefs.edit().putString(PROMPT_LIST, serializedObject).apply()
        }

    class UriSerializer: JsonSerializer<Uri> {
        override fun serialize(
            src: Uri,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement {
            return JsonPrimitive(src.toString())
        }
    }

    class UriDeserializer: JsonDeserializer<Uri> {
        override fun deserialize(
            src: JsonElement,
            srcType: Type,
            context: JsonDeserializationContext
        ): Uri {
            // toString of a JSON string keeps its quotes, so every " character is removed: the
            // text "\"a/b\"" parses as a/b, and quotes inside the value are lost too.
            return Uri.parse(src.toString().replace("\"",""))
        }
    }

}
