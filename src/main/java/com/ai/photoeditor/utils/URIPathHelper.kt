package com.ai.photoeditor.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Turns a picked Uri into a path that BitmapFactory can read.
 */
class URIPathHelper {

    /**
     * A file uri gives its own path. Content is copied to temp_files/gallery.png, a name no other
     * step writes; content that can't be read, or is empty, gives null.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        val copy = File(getFilepathFromFileDirectory(context, "gallery.png"))
        copy.delete()
        try {
            downLoadFileFromUri(context, uri, "temp_files/gallery.png")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return if (copy.length() > 0) copy.absolutePath else null
    }
}
