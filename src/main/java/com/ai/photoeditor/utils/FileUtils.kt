/*
 * Top-level helpers that move images and files between the app's private files directory, the
 * bundled assets, the network and public picture storage. Two subfolders of filesDir carry most
 * traffic: "stored_assets" holds kept files looked up by a folder/name path, and "temp_files"
 * receives content copied from a Uri and the working bitmaps, which are saved as PNG and read back
 * as mutable copies. Most readers return null when the file is missing, and most writers log and
 * swallow errors, but downLoadFileFromUri lets IOException reach the caller. executeAsyncTask runs
 * a blocking job on the IO dispatcher between two callbacks on the caller's scope.
 */
package com.ai.photoeditor.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun deleteRecursive(
    fileOrDir: File) {
    // Depth-first, so children are removed before their directory, because delete() on a directory
    // succeeds only once it is empty; delete results are ignored.
    if (fileOrDir.isDirectory)
        for (child in fileOrDir.listFiles())
            deleteRecursive(child)

    fileOrDir.delete()

}

fun isInInternalAssets(context: Context, fileName: String): Boolean {
    // fileName must contain a "/": "styles/a.png" splits at index 6 into folder "styles" and name
    // "a.png", while a name with no slash gives -1 and substring throws.
    val splitIndex = fileName.lastIndexOf("/")
    val folderName = fileName.substring(0,splitIndex)
    val folderPath = File(context.filesDir, "stored_assets/$folderName")
    // Creates the folder when it is absent so list() reads a real directory, which means a lookup
    // can leave an empty folder behind.
    folderPath.mkdirs()

    // Only the last path segment is compared, and only against entries directly inside the folder.
    return folderPath.list().toList().any{it.toString() == fileName.substring(splitIndex+1)}
}

fun getFilepathFromFileDirectory(context: Context, fileName: String): String {
    // Only builds the path and does not check that the file exists; the leading slash still
    // resolves under filesDir, because File(parent, child) joins the two parts.
    val filepath = File(context.filesDir, "/temp_files/$fileName")
    return filepath.absolutePath
}

fun getBitmapFromInternalAssets(context: Context, fileName: String): Bitmap? {
    return try {
        // fileName is relative to stored_assets and may include a subfolder, the same layout
        // isInInternalAssets checks; only a missing file is caught here.
        val stream: InputStream = FileInputStream(File(context.filesDir.toString() + "/stored_assets/" + fileName))
        stream.use { BitmapFactory.decodeStream(it) }
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
        null
    }
}

/**
 * Copies imageURL into filesDir/path; any exception, including a missing parent folder for path,
 * turns into false.
 */
fun downLoadFileFromURL(context: Context, imageURL: String, path: String): Boolean {
    return try {
        val url = URL(imageURL)
        val urlConnection = url.openConnection()
        urlConnection.connect()
        val inputStream: InputStream = BufferedInputStream(url.openStream())
        val file = File(context.filesDir, path)
        val fileOutputStream: OutputStream = FileOutputStream(file)
        val data = ByteArray(1024)
        var len : Int
        len = inputStream.read(data)
        // read returns -1 at end of stream, and each pass writes exactly the len bytes read, so a
        // final partial chunk of 300 bytes writes 300.
        while(len != -1){
            fileOutputStream.write(data, 0, len)
            len = inputStream.read(data)
        }
        fileOutputStream.flush()
        fileOutputStream.close()
        inputStream.close()
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

@Throws(IOException::class)
fun downLoadFileFromUri(context: Context, uri: Uri, path: String){
    val inputStream = context.contentResolver.openInputStream(uri)
    if (inputStream != null){
        val internalFolder = File(context.filesDir, "temp_files")
        internalFolder.mkdirs()
        val file = File(context.filesDir, path)
        val fileOutputStream: OutputStream = FileOutputStream(file)
        val data = ByteArray(1024)
        var len: Int
        len = inputStream.read(data)
        while (len != -1) {
            fileOutputStream.write(data, 0, len)
            len  = inputStream.read(data)
        }

        fileOutputStream.flush()
        fileOutputStream.close()
        inputStream.close()
    }
}

fun getTempBitmapFromInternalAssets(context: Context, fileName: String): Bitmap? {
    val bitmap: Bitmap? = try {
        val stream: InputStream =
            FileInputStream(File(context.filesDir.toString() + "/temp_files/" + fileName))
        stream.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
    // A copy is returned because it is mutable ARGB_8888 and can be drawn on; a failed read stays
    // null.
    return bitmap?.copy(Bitmap.Config.ARGB_8888, true)
}

/**
 * Writes lossless PNG, where the quality value 100 has no effect, into temp_files under the same
 * name that getTempBitmapFromInternalAssets reads; a null bitmap still leaves an empty file,
 * because the stream is opened first.
 */
fun saveTempBitmapToInternalAssets(context: Context, bitmap: Bitmap?, fileName: String) {
    try {
        val dir = File(context.filesDir, "temp_files")
        dir.mkdirs()
        val fos = FileOutputStream("$dir/$fileName")
        bitmap?.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

fun getBitmapFromAsset(context: Context, strName: String): Bitmap {
    val assetManager = context.assets
    var istr: InputStream? = null
    try {
        istr = assetManager.open(strName)
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return istr.use { BitmapFactory.decodeStream(it) }
}

/**
 * fileName is resolved from the root of filesDir, with no subfolder added.
 */
fun getBitmapFromInternalPath(context: Context, fileName: String): Bitmap? {
    return try {
        val stream: InputStream =
            FileInputStream(File(context.filesDir.toString() + "/" + fileName))
        stream.use { BitmapFactory.decodeStream(it) }
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
        null
    }
}

fun scaleBitmap(context: Context, bitmap: Bitmap?, customFileName: String) {
    // Always 768x768 with filtering, whatever the source proportions, so a 1024x512 image is
    // stretched to a square; a null bitmap throws.
    val scaledBitmap = bitmap!!.let { Bitmap.createScaledBitmap(it, 768, 768, true) }
    saveTempBitmapToInternalAssets(context, scaledBitmap, customFileName)
}

/**
 * The name becomes "AI_<simpleDateFormat>.jpeg", so "x" gives "AI_x.jpeg", and the image is
 * written as JPEG at quality 100; from Q on it goes through MediaStore, and earlier versions write
 * the file directly.
 */
fun saveMediaToStorage(context: Context, bitmap: Bitmap, simpleDateFormat: String) {
    //Generating a file name
    val filename = "AI_$simpleDateFormat.jpeg"

    //Output stream
    var fos: OutputStream? = null
    // Check for Android Version
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        //getting the contentResolver
        context.contentResolver?.also { resolver ->
            //Content resolver will process the contentvalues
            val contentValues = ContentValues().apply {
                //putting the file name and image type
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // No separator is added between the two parts, so Constants.internalFolder has to
                // supply its own.
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + Constants.internalFolder
                )
            }

            //Inserting the contentValues to contentResolver and getting the Uri
            val imageUri: Uri? =
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            //Opening an outputstream with the Uri that we got
            val uriPathHelper = URIPathHelper()
            Log.d("FileSave_URI", "${imageUri?.let { uriPathHelper.getPath(context, it) }}")
            // If insert returned null, fos stays null and nothing is written.
            fos = imageUri?.let { resolver.openOutputStream(it) }
        }
    } else {
        //These for devices running on android < Q
        val imagesDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + Constants.internalFolder)
        if (!imagesDir.exists()) {
            // mkdir creates only the last folder level; both branches then open the same file.
            imagesDir.mkdir()
            val image = File(imagesDir, filename)
            fos = FileOutputStream(image)
        } else {
            val image = File(imagesDir, filename)
            fos = FileOutputStream(image)
        }
    }

    // use closes the stream after compressing and does nothing when no stream was obtained.
    fos?.use {
        //Finally writing the bitmap to the output stream that we opened
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
    }
}

/**
 * onPreExecute and onPostExecute run on the scope's own dispatcher, and doInBackground runs on IO,
 * always in that order; the Job is returned, and cancelling it during the background step skips
 * onPostExecute.
 */
fun <R> CoroutineScope.executeAsyncTask(
    onPreExecute: () -> Unit,
    doInBackground: () -> R,
    onPostExecute: (R) -> Unit
) = launch {
    onPreExecute()
    val result = withContext(Dispatchers.IO) {
        doInBackground()
    }
    onPostExecute(result)
}
