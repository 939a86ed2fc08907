/*
 * Lets the user mark areas of a stored photo, either by brushing on a square editor or with
 * on-device selfie segmentation, and sends the photo, a mask and a prompt to a remote API, then
 * shows and optionally keeps the returned image. The working image lives in internal storage as
 * original.png: onCreate and undo read it, accepting a result overwrites it, and export saves it
 * to the gallery. An edit runs imageAddApi, which renders the mask to custom.png, then
 * addImageApi, which uploads and stores the job id and uid, then getImageDetails. getImageDetails
 * re-posts apiRunnable every 5000 ms until the job finishes or fails. detailsCall and isHandlerRun
 * carry the poll across pause, resume and destroy, and an ad, when one is loaded, is shown before
 * export, edit and retry.
 */
package com.ai.photoeditor.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.photoeditor.R
import com.ai.photoeditor.adapter.PromptListAdapter
import com.ai.photoeditor.api.Api
import com.ai.photoeditor.api.ApiClient
import com.ai.photoeditor.model.ImageAdd
import com.ai.photoeditor.model.ImageDetails
import com.ai.photoeditor.prefs
import com.ai.photoeditor.utils.Adds
import com.ai.photoeditor.utils.Constants
import com.ai.photoeditor.utils.getFilepathFromFileDirectory
import com.ai.photoeditor.utils.getTempBitmapFromInternalAssets
import com.ai.photoeditor.utils.saveMediaToStorage
import com.ai.photoeditor.utils.saveTempBitmapToInternalAssets
import com.ai.photoeditor.view.PhotoEditor
import com.ai.photoeditor.view.PhotoEditorView
import com.ai.photoeditor.view.PromptEditText
import com.ai.photoeditor.view.shape.ShapeBuilder
import com.ai.photoeditor.view.shape.ShapeType
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.slider.Slider
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.jsibbold.zoomage.ZoomageView
import dmax.dialog.SpotsDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date

class EditorActivity : AppCompatActivity() {
    lateinit var mPhotoEditor: PhotoEditor
    private lateinit var mShapeBuilder: ShapeBuilder
    /**
     * Name under which imageAddApi saves the rendered mask; addImageApi reads the literal
     * "custom.png" back, so the two must stay equal.
     */
    private var fileName = "custom.png"
    /**
     * Unscaled working image, read from original.png; segmentation runs on it, and undo after
     * background removal reloads it.
     */
    private var originalImageBitmap: Bitmap? = null
    /**
     * Screen size in pixels; only the width is used, as the side of the square editor and of every
     * bitmap scaled into it.
     */
    private var displayHeight = 0
    var displayWidth = 0
    /**
     * True while a job is still processing and polls are being scheduled; onResume uses it to
     * restart the poll.
     */
    var isHandlerRun = false
    lateinit var progressDialog: AlertDialog
    /**
     * Set once a segmentation mask has replaced the drawing, so the next undo reloads the original
     * image instead of undoing one stroke.
     */
    var isRemoveBackground = false
    /**
     * Set true only by the ad-load success callbacks; export and edit check these to choose
     * between a rewarded ad, an interstitial ad or no ad.
     */
    private var isRewardedLoaded = false
    private var isInterstitialLoaded = false
    private var isAdShow = false
    /**
     * Stays empty until a job reports status "2"; the export button does nothing while it is
     * empty.
     */
    var outputImageUrl = ""
    /**
     * Bound to the main looper, so a queued poll, and the view updates it leads to, run on the UI
     * thread.
     */
    private val apiHandler : Handler = Handler(Looper.getMainLooper())
    /**
     * Built by setTimerApiHandler; it must be non-null before a poll reaches the still-processing
     * branch, which posts it with !!.
     */
    private var apiRunnable: Runnable? = null
    /**
     * The details request whose answer is awaited; answers to any other are dropped.
     */
    private var detailsCall: Call<ImageDetails>? = null
    /**
     * Job identifiers taken from a successful add response and passed unchanged to every details
     * request.
     */
    var id = ""
    var uid = ""
    var promptList = arrayListOf<String>()
    /**
     * Main dispatcher, so blocks launched here, including the bitmap rendering and file writes,
     * run on the UI thread.
     */
    var coroutineScope = CoroutineScope(Dispatchers.Main)

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editor_activity)
        supportActionBar!!.hide()
        findViewById<TextView>(R.id.headerTitle).text = "Ai Photo Editor"
        findViewById<ImageView>(R.id.backAndCloseLayout).setImageResource(R.drawable.close)
        loadRewardedAds()
        loadInterstitialAds()
        progressDialog =
            SpotsDialog.Builder().setContext(this).setMessage("Please wait...")
                .setCancelable(false).build()
        // The later !! on this value means onCreate requires original.png to exist and decode
        // before the activity starts.
        originalImageBitmap =
            getTempBitmapFromInternalAssets(applicationContext, "original.png")
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        displayWidth = displayMetrics.widthPixels
        displayHeight = displayMetrics.heightPixels
        // Forces the editor to a square with the screen width as its side, for example 1080 × 1080
        // on a 1080-pixel-wide screen.
        val params: FrameLayout.LayoutParams =
            findViewById<PhotoEditorView>(R.id.photoEditorView).layoutParams as FrameLayout.LayoutParams
        params.height = displayWidth
        params.width = displayWidth
        findViewById<PhotoEditorView>(R.id.photoEditorView).layoutParams = params

        // Creates the poll runnable up front so getImageDetails can schedule it on the first
        // still-processing answer.
        setTimerApiHandler()
        val linearLayoutManager = LinearLayoutManager(applicationContext)
        // stackFromEnd fills the suggestion list from the bottom, next to the prompt field.
        linearLayoutManager.stackFromEnd = true
        findViewById<RecyclerView>(R.id.promptRecycleView).layoutManager = linearLayoutManager
        promptList.addAll(prefs.promptList)

        // Rebuilds the adapter on every touch so suggestions reflect the current list; an empty
        // list leaves the panel hidden.
        findViewById<PromptEditText>(R.id.edtPrompts).setOnTouchListener { _, _ ->
            if (promptList.size > 0) {
                findViewById<LinearLayout>(R.id.promptLayout).visibility = View.VISIBLE
                val linearLayoutManager = LinearLayoutManager(applicationContext)
                linearLayoutManager.stackFromEnd = true
                findViewById<RecyclerView>(R.id.promptRecycleView).layoutManager = linearLayoutManager
                val promptListAdapter = PromptListAdapter(this, promptList) { s ->
                    promptClick(s)
                }
                findViewById<RecyclerView>(R.id.promptRecycleView).adapter = promptListAdapter
            }
            // Returning false lets the touch still reach the text field, so it gains focus and
            // places the cursor.
            return@setOnTouchListener false
        }

        findViewById<PromptEditText>(R.id.edtPrompts).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Done hides both the suggestion panel and the keyboard; returning true consumes
                // the action so the IME does nothing further.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById<LinearLayout>(R.id.promptLayout).visibility = View.GONE
                    showHideSoftKeyboard(findViewById<PromptEditText>(R.id.edtPrompts))
                    return true
                }
                return false
            }
        })

        findViewById<PromptEditText>(R.id.edtPrompts).setKeyImeChangeListener(object : PromptEditText.KeyImeChange{
            override fun onKeyIme(keyCode: Int, event: KeyEvent?) {
                // The !! assumes the custom text field always passes an event with the key code.
                if (KeyEvent.KEYCODE_BACK==event!!.keyCode){
                    findViewById<LinearLayout>(R.id.promptLayout).visibility = View.GONE
                }
            }

        })

        findViewById<RelativeLayout>(R.id.exportLayout).setOnClickListener {
            // Export needs a finished result. A loaded ad is shown first and its callbacks call
            // exportImage; only with no ad loaded does export run directly.
            if (outputImageUrl.isNotEmpty()){
                if (isRewardedLoaded) {
                    showRewardedAds("Export")
                } else if (isInterstitialLoaded) {
                    showInterstitialAds("Export")
                }
                if (!isRewardedLoaded && !isInterstitialLoaded)
                    exportImage()
            }
        }

        findViewById<RelativeLayout>(R.id.editPhotoLayout).setOnClickListener {
            // Unlike export, the upload starts at once whether or not an ad is shown; the ad
            // callbacks do nothing for "EditPhoto".
            if (findViewById<PromptEditText>(R.id.edtPrompts).text!!.length > 0) {
                mPhotoEditor.setBrushDrawingMode(false)
                if (isRewardedLoaded) {
                    showRewardedAds("EditPhoto")
                } else if (isInterstitialLoaded) {
                    showInterstitialAds("EditPhoto")
                }
                imageAddApi()
            }else{
                Toast.makeText(applicationContext,"Please Add Prompt Text",Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<ImageView>(R.id.backAndCloseLayout).setOnClickListener {
            this.finish()
        }

        // Each slider change updates the shared builder's size and reapplies the shape, so the new
        // size applies to later strokes.
        findViewById<Slider>(R.id.brushSizeSlider).addOnChangeListener { slider, value, fromUser ->
            Log.d("brush_value", value.toString())
            mPhotoEditor.setShape(mShapeBuilder.withShapeSize(value))
        }
        findViewById<PhotoEditorView>(R.id.photoEditorView).layoutParams = params
        // Listeners above reach mPhotoEditor and mShapeBuilder only when clicked, after onCreate
        // has assigned both.
        mPhotoEditor = PhotoEditor.Builder(this, findViewById<PhotoEditorView>(R.id.photoEditorView))
            .build()

        val transparentBitmap = getBitmapFromAsset(applicationContext, "transparent.jpg")
        findViewById<ShapeableImageView>(R.id.originalImage).setImageBitmap(transparentBitmap)
        // Stretches to the square without keeping the aspect ratio; with filter false a 1024 × 768
        // photo becomes 1080 × 1080 by nearest-pixel sampling.
        val bitmap =
            Bitmap.createScaledBitmap(originalImageBitmap!!, displayWidth, displayWidth, false)
        mPhotoEditor.setOriginalBitmap(bitmap)
        findViewById<LinearLayout>(R.id.undoLayout).setOnClickListener {
            mPhotoEditor.setBrushDrawingMode(false)
            findViewById<LinearLayout>(R.id.undoLayout).setBackgroundResource(R.drawable.editing_tool_shape)
            findViewById<LinearLayout>(R.id.eraserLayout).setBackgroundResource(0)
            findViewById<LinearLayout>(R.id.selectLayout).setBackgroundResource(0)
            findViewById<LinearLayout>(R.id.removeBGLayout).setBackgroundResource(0)
            // After background removal a plain undo would only pop an editor step, so the whole
            // state is reset: views cleared and original.png reloaded and rescaled.
            if (isRemoveBackground) {
                mPhotoEditor.clearAllViews()
                val bitmap =
                    getTempBitmapFromInternalAssets(applicationContext, "original.png")
                originalImageBitmap = bitmap
                val removeBackgroundBitmap =
                    Bitmap.createScaledBitmap(bitmap!!, displayWidth, displayWidth, false)
                mPhotoEditor.setOriginalBitmap(removeBackgroundBitmap)
                isRemoveBackground = false
            } else {
                mPhotoEditor.undo()
            }
        }
        findViewById<LinearLayout>(R.id.eraserLayout).setOnClickListener {
            findViewById<LinearLayout>(R.id.eraserLayout).setBackgroundResource(R.drawable.editing_tool_shape)
            findViewById<LinearLayout>(R.id.undoLayout).setBackgroundResource(0)
            findViewById<LinearLayout>(R.id.selectLayout).setBackgroundResource(0)
            findViewById<LinearLayout>(R.id.removeBGLayout).setBackgroundResource(0)
            // Eraser draws opaque white strokes, and createBitmap turns those pixels into the
            // black part of the uploaded mask.
            mPhotoEditor.setBrushDrawingMode(true)
            mPhotoEditor.setShape(mShapeBuilder.withShapeType(ShapeType.Brush))
            mPhotoEditor.setShape(mShapeBuilder.withShapeColor(Color.WHITE))
        }
        // Created after the listeners that use it but before onCreate returns, so no listener can
        // see it uninitialised.
        mShapeBuilder = ShapeBuilder()
        // Starts in the eraser tool with a white brush, matching the highlighted eraser button.
        mPhotoEditor.setBrushDrawingMode(true)
        mPhotoEditor.setShape(mShapeBuilder.withShapeType(ShapeType.Brush))
        mPhotoEditor.setShape(mShapeBuilder.withShapeColor(Color.WHITE))
        findViewById<LinearLayout>(R.id.eraserLayout).setBackgroundResource(R.drawable.editing_tool_shape)
        findViewById<LinearLayout>(R.id.selectLayout).setOnClickListener {
            findViewById<LinearLayout>(R.id.selectLayout).setBackgroundResource(R.drawable.editing_tool_shape)
            findViewById<LinearLayout>(R.id.eraserLayout).setBackgroundResource(0)
            findViewById<LinearLayout>(R.id.undoLayout).setBackgroundResource(0)
            findViewById<LinearLayout>(R.id.removeBGLayout).setBackgroundResource(0)
            mPhotoEditor.brushEraser()
        }
        // Single-image mode suits still photos; one segmenter is built here and reused on every
        // tap.
        val options =
            SelfieSegmenterOptions.Builder().setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
                .build()
        val segmenter = Segmentation.getClient(options)
        findViewById<LinearLayout>(R.id.removeBGLayout).setOnClickListener {
            findViewById<LinearLayout>(R.id.removeBGLayout).setBackgroundResource(R.drawable.editing_tool_shape)
            findViewById<LinearLayout>(R.id.eraserLayout).setBackgroundResource(0)
            findViewById<LinearLayout>(R.id.undoLayout).setBackgroundResource(0)
            findViewById<LinearLayout>(R.id.selectLayout).setBackgroundResource(0)
            // Segments the unscaled working image; the mask's own width and height are used below,
            // and the result is scaled to the square editor afterwards.
            val image = InputImage.fromBitmap(originalImageBitmap!!, 0)
            segmenter.process(image)
                .addOnSuccessListener { mask ->
                    val lastMaskBuffer = mask.buffer
                    val maskWidth = mask.width
                    val maskHeight = mask.height
                    Log.d("mask_width",maskWidth.toString())
                    Log.d("mask_height",maskHeight.toString())
                    // Moves the buffer position back to the start so the loop reads the first
                    // pixel's value rather than wherever a previous read left it.
                    lastMaskBuffer.rewind()
                    val blackAndWhiteColorMask =
                        maskColorsFromByteBuffer(lastMaskBuffer, maskWidth, maskHeight)
                    val maskBitmap = Bitmap.createBitmap(
                        blackAndWhiteColorMask,
                        maskWidth,
                        maskHeight,
                        Bitmap.Config.ARGB_8888
                    )
                    // Makes a mutable copy of the mask bitmap.
                    val bitmap = maskBitmap.copy(Bitmap.Config.ARGB_8888, true)
                    // Existing strokes are cleared so only the segmentation mask remains on the
                    // drawing.
                    mPhotoEditor.clearAllViews()
                    mPhotoEditor.setBrushDrawingMode(true)
                    val scaledMask =
                        Bitmap.createScaledBitmap(bitmap, displayWidth, displayWidth, false)
                    mPhotoEditor.setCustomBitmap(scaledMask)
                    isRemoveBackground = true
                }
                .addOnFailureListener { e ->
                    // Task failed with an exception
                    e.printStackTrace()
                }
        }
    }

    /**
     * Always exports original.png, the starting photo or the last accepted result, not the
     * editor's current drawing; decoding and saving run on the main thread because of the Main
     * scope.
     */
    fun exportImage() {
        coroutineScope.launch {
            val bitmapExport =
                getTempBitmapFromInternalAssets(applicationContext, "original.png")
            // Day-month-year then hour-minute-second; two exports within the same second get the
            // same name.
            val time =
                SimpleDateFormat("ddMMyyyy_HHmmss").format(Date())
            saveMediaToStorage(applicationContext, bitmapExport!!, time)
            // Already on the UI thread inside this scope, so this runs immediately; the activity
            // finishes after starting ExportActivity.
            this@EditorActivity.runOnUiThread {
                Toast.makeText(applicationContext, "Photo saved in gallery.", Toast.LENGTH_SHORT).show()
                val intent = Intent(applicationContext, ExportActivity::class.java)
                intent.putExtra("redirectFrom", "editPhotos")
                startActivity(intent)
                finish()
            }
        }

    }

    internal fun promptClick(string : String){
        // Replaces the whole prompt with the chosen suggestion.
        findViewById<PromptEditText>(R.id.edtPrompts).text = Editable.Factory.getInstance().newEditable(string)
    }

    /**
     * Reads one float per pixel in row order, width × height floats in all, turning each into a
     * colour. A buffer shorter than that makes getFloat throw BufferUnderflowException.
     */
    internal fun maskColorsFromByteBuffer(byteBuffer: ByteBuffer, maskWidth: Int, maskHeight: Int): IntArray {
        val colors = IntArray(maskWidth * maskHeight)
        for (i in 0 until maskWidth * maskHeight) {
            val foregroundLikelihood: Double = byteBuffer.float.toDouble()
            // Both upper branches give transparent, so the split is a single cut at 0.4:
            // likelihoods 0.95 and 0.5 become transparent, while 0.4 and 0.1 become white.
            if (foregroundLikelihood > 0.9) {
                colors[i] = Color.TRANSPARENT
            } else if (foregroundLikelihood > 0.4) {
                colors[i] = Color.TRANSPARENT
            } else {
                colors[i] = Color.WHITE
            }
        }
        return colors
    }

    /**
     * Sends original.png as input_image, custom.png as input_mask and the prompt text as a
     * multipart request; custom.png must already have been written by imageAddApi.
     */
    private fun addImageApi() {
        findViewById<ProgressBar>(R.id.myProgressBar).visibility =View.VISIBLE
        val originalFilePath = getFilepathFromFileDirectory(applicationContext, "original.png")
        val customFilePath = getFilepathFromFileDirectory(applicationContext, "custom.png")
        val originalFile = File(originalFilePath)
        val requestFile: RequestBody =
            RequestBody.create(MediaType.parse("application/json"), originalFile)
        val body: MultipartBody.Part =
            MultipartBody.Part.createFormData("input_image", originalFile.name, requestFile)
        val customFile = File(customFilePath)
        val requestCustom: RequestBody =
            RequestBody.create(MediaType.parse("application/json"), customFile)
        val bodyCustom: MultipartBody.Part =
            MultipartBody.Part.createFormData("input_mask", customFile.name, requestCustom)
        val api = ApiClient.client.create(Api::class.java)
        val uploadImage: Call<ImageAdd> = api.addImage(
            Constants.TOKEN,
            body,
            bodyCustom,
            RequestBody.create(
                MediaType.parse("application/json"),
                findViewById<PromptEditText>(R.id.edtPrompts).text.toString()
            )
        )
        uploadImage.enqueue(object : Callback<ImageAdd> {
            override fun onResponse(call: Call<ImageAdd>, responseImage: Response<ImageAdd>) {
                Log.d("image_success", responseImage.body().toString())
                // A null body gives a null status, which is not 1, so it takes the failure path
                // too.
                if (responseImage.body()?.status==1){

                    id = responseImage.body()!!.id.toString()
                    uid = responseImage.body()!!.uid
                    // Only a status of 1 stores the job identifiers and starts polling; every
                    // other answer restores the editing controls via onFailure.
                    getImageDetails()

                } else onFailure(call, Throwable(responseImage.message()))
            }

            override fun onFailure(call: Call<ImageAdd>, t: Throwable) {
                findViewById<ProgressBar>(R.id.myProgressBar).visibility =View.GONE
                findViewById<LinearLayout>(R.id.editingLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.editPromptLayout).visibility = View.VISIBLE
                Toast.makeText(
                    applicationContext,
                    "Something went wrong. Please Try again later.",
                    Toast.LENGTH_LONG
                ).show()
                Log.d("image_error", t.message.toString())
            }
        })
    }

    // To retrieve image list based on image id
    private fun getImageDetails() {
        Log.d("image_id",id)
        Log.d("image_uid",uid)
        val request = ApiClient.client.create(Api::class.java)
        val call = request.getImageDetails(Constants.TOKEN,id,uid)
        // Recorded before enqueueing so the callbacks can tell this request from any later one.
        detailsCall = call
        call.enqueue(object : Callback<ImageDetails> {
            override fun onResponse(
                call: Call<ImageDetails>,
                response: Response<ImageDetails>
            ) {
                if (call !== detailsCall) return
                // A missing body is treated as a failure. imageDetail[0] below throws if the list
                // is empty.
                val jsonResponse = response.body() ?: return onFailure(call, Throwable(response.message()))
                Log.d("image_details_response",jsonResponse.imageDetail[0].toString())
                // Status "2" is finished, "-1" is failed, and any other value keeps polling; only
                // the first two clear isHandlerRun and cancel a queued poll.
                if (jsonResponse.imageDetail[0].processStatus == "2") {
                    isHandlerRun = false
                    findViewById<ProgressBar>(R.id.myProgressBar).visibility =View.GONE
                    // Stored so the export button becomes active, then shown in the review dialog.
                    outputImageUrl = jsonResponse.imageDetail[0].outputImage
                    showBottomSheetDialog(jsonResponse.imageDetail[0].outputImage)
                        if (apiRunnable!=null)
                        apiHandler.removeCallbacks(apiRunnable!!)
                }
                else if (jsonResponse.imageDetail[0].processStatus == "-1"){
                    isHandlerRun = false
                    findViewById<ProgressBar>(R.id.myProgressBar).visibility =View.GONE
                    findViewById<LinearLayout>(R.id.editingLayout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.editPromptLayout).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.exportLayout).visibility = View.VISIBLE
                    Toast.makeText(applicationContext, "Please Try again later..",Toast.LENGTH_LONG).show()
                    if (apiRunnable!=null)
                    apiHandler.removeCallbacks(apiRunnable!!)
                }
                else {
                    // Still processing: poll again later
                    isHandlerRun = true
                    // Requeues apiRunnable, which calls getImageDetails again, so polls repeat
                    // every 5000 ms until a terminal status or a failure.
                    apiHandler.postDelayed(apiRunnable!!,5000)
                }
            }
            override fun onFailure(call: Call<ImageDetails>, t: Throwable) {
                if (call !== detailsCall) return
                // A transport failure stops polling: nothing is re-posted and the editing controls
                // come back.
                isHandlerRun = false
                findViewById<ProgressBar>(R.id.myProgressBar).visibility =View.GONE
                findViewById<LinearLayout>(R.id.editingLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.editPromptLayout).visibility = View.VISIBLE
                Toast.makeText(applicationContext, "Failed to load data", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Renders the editor's drawing into a bitmap of the view's size, inverts it with XOR against
     * white, and scales it to 768 × 768.
     */
    private fun createBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(
            findViewById<PhotoEditorView>(R.id.photoEditorView).width,
            findViewById<PhotoEditorView>(R.id.photoEditorView).height,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        findViewById<PhotoEditorView>(R.id.photoEditorView).drawingView.draw(canvas)

        //Create white bitmap
        val whiteBackground = createWhiteBitmap(bitmap)
        val paint = Paint()
        // XOR with an opaque white source keeps white only where the drawing is transparent and
        // clears it where the drawing is opaque. White strokes therefore become transparent, and
        // untouched areas become white.
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.XOR));
        canvas.drawBitmap(whiteBackground, 0f, 0f, paint)

        //Scale bitmap
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 768, 768, false)
        return scaledBitmap
    }

    private fun createWhiteBitmap(bitmap: Bitmap): Bitmap {
        val whiteBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(whiteBitmap)
        canvas.drawColor(Color.WHITE)
        return whiteBitmap
    }

    private fun createBlackBitmap(): Bitmap {
        val blackBitmap = Bitmap.createBitmap(768, 768, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(blackBitmap)
        canvas.drawColor(Color.BLACK)
        return blackBitmap
    }

    /**
     * Draws the photo onto the black bitmap in place and returns that same bitmap. Transparent
     * pixels, the brushed strokes, show black, so the saved mask is black where the user brushed
     * and white elsewhere.
     */
    private fun mergeTwoBitmap(blackBitmap: Bitmap, photoBitmap: Bitmap): Bitmap {
        val canvas = Canvas(blackBitmap)
        canvas.drawBitmap(photoBitmap, 0f, 0f, null)
        return blackBitmap
    }

    @SuppressLint("SetTextI18n")
    private fun showBottomSheetDialog(outputImage: String) {
        val bottomSheetDialog = Dialog(this@EditorActivity)
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_layout)
        bottomSheetDialog.setCancelable(false)
        val acceptLayout: LinearLayout = bottomSheetDialog.findViewById(R.id.acceptLayout)!!
        val denyLayout: LinearLayout = bottomSheetDialog.findViewById(R.id.denyLayout)!!
        val retryLayout: LinearLayout = bottomSheetDialog.findViewById(R.id.retryLayout)!!
        val maskImageView : ZoomageView = bottomSheetDialog.findViewById(R.id.maskImageView)!!
        var outputImageBitmap : Bitmap? = null
        // Loads the result URL asynchronously; until it arrives the placeholder shows and
        // outputImageBitmap stays null.
        Glide.with(this).asBitmap().load(outputImage).placeholder(R.drawable.placeholder).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                outputImageBitmap = resource
                maskImageView.setImageBitmap(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })

        // Accept waits for the result image; until it has arrived the tap does nothing.
        acceptLayout.setOnClickListener {
            if (outputImageBitmap == null) return@setOnClickListener
            findViewById<LinearLayout>(R.id.eraserLayout).setBackgroundResource(R.drawable.editing_tool_shape)
            findViewById<LinearLayout>(R.id.undoLayout).setBackgroundResource(0)
            findViewById<LinearLayout>(R.id.selectLayout).setBackgroundResource(0)
            findViewById<LinearLayout>(R.id.removeBGLayout).setBackgroundResource(0)
            mPhotoEditor.setBrushDrawingMode(true)
            mPhotoEditor.clearAllViews()
            findViewById<LinearLayout>(R.id.editingLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.editPromptLayout).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.exportLayout).visibility = View.VISIBLE
            // Overwriting original.png makes the accepted result the input for the next upload,
            // undo and export.
            saveTempBitmapToInternalAssets(applicationContext, outputImageBitmap, "original.png")
            val bitmapCopy = Bitmap.createScaledBitmap(
                outputImageBitmap!!,
                displayWidth,
                displayWidth,
                false
            )
            mPhotoEditor.setOriginalBitmap(bitmapCopy)

            if (bottomSheetDialog.isShowing) {
                bottomSheetDialog.dismiss()
            }

        }
        // Deny keeps the current image and strokes and only restores the controls and the eraser
        // tool.
        denyLayout.setOnClickListener {
            findViewById<LinearLayout>(R.id.editingLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.editPromptLayout).visibility = View.VISIBLE
            bottomSheetDialog.dismiss()
            findViewById<LinearLayout>(R.id.eraserLayout).setBackgroundResource(R.drawable.editing_tool_shape)
            findViewById<LinearLayout>(R.id.undoLayout).setBackgroundResource(0)
            findViewById<LinearLayout>(R.id.selectLayout).setBackgroundResource(0)
            findViewById<LinearLayout>(R.id.removeBGLayout).setBackgroundResource(0)
            mPhotoEditor.setBrushDrawingMode(true)
        }
        retryLayout.setOnClickListener {
            bottomSheetDialog.dismiss()
            // A fresh runnable is made before polling restarts. Retry re-uploads the existing
            // original.png and custom.png without rendering a new mask.
            setTimerApiHandler()
            addImageApi()
            if (isRewardedLoaded) {
                showRewardedAds("Retry")
            } else if (isInterstitialLoaded) {
                showInterstitialAds("Retry")
            }

        }
        bottomSheetDialog.show()
        // Window settings applied after show: full width, content height, a transparent background
        // and bottom gravity.
        bottomSheetDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        bottomSheetDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bottomSheetDialog.window!!.setGravity(Gravity.BOTTOM)
    }

    /**
     * Converts density-independent pixels to pixels and truncates; 16 dp at density 2.0 gives 32.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()
    }

    private fun loadRewardedAds() {
        // Only a successful load sets the flag; the failure callback does nothing.
        Adds.loadRewardedAdd(this, { isRewardedLoaded = true }, {})
    }

    private fun loadInterstitialAds() {
        Adds.loadInterstitialAdds(this, { isInterstitialLoaded = true }, {})
    }

    private fun showRewardedAds(fromWhere: String) {
        // The first and third callbacks act the same way: both reload an ad and, for "Export", run
        // exportImage; the second does nothing.
        Adds.showRewardedAdds(this, {
            loadRewardedAds()
            if (fromWhere == "Export") {
                exportImage()
            }

        }, {}, {
            loadRewardedAds()
            if (fromWhere == "Export") {
                exportImage()
            }
        })
    }

    private fun showInterstitialAds(fromWhere: String) {
        // Same pattern as the rewarded case: reload, then export only when called from "Export".
        Adds.showInterstitialAdds(this, {
            loadInterstitialAds()
            if (fromWhere == "Export") {
                exportImage()
            }

        }, {}, {
            loadInterstitialAds()
            if (fromWhere == "Export") {
                exportImage()
            }
        })
    }

    /**
     * Hides the editing controls while the job runs; the poll's terminal branches or a failure
     * show them again.
     */
    private fun imageAddApi() {
        findViewById<ProgressBar>(R.id.myProgressBar).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.editingLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.editPromptLayout).visibility = View.GONE
        coroutineScope.launch {
            // The mask is rendered and saved in the same block before the upload is started, so
            // addImageApi never reads a stale or half-written custom.png from this run.
            val bitmapMask = createBitmap()
            val blackBitmap = createBlackBitmap()
            val mergedBitmap = mergeTwoBitmap(blackBitmap, bitmapMask)
            saveTempBitmapToInternalAssets(applicationContext,mergedBitmap,fileName)
            this@EditorActivity.runOnUiThread(Runnable {
                addImageApi()
            })
        }
    }

    private fun setTimerApiHandler(){
        // Each call replaces the reference; removeCallbacks matches by reference, so only the most
        // recently built runnable can be removed with it.
        apiRunnable = Runnable {
            this.getImageDetails()
        }
    }

    private fun getBitmapFromAsset(context: Context, filePath: String): Bitmap {
        // Read the asset as a stream and convert it to a Bitmap
        return context.assets.open(filePath).use { BitmapFactory.decodeStream(it) }
    }

    private fun showHideSoftKeyboard(view: View){
        // The keyboard is hidden only if the view can take focus; otherwise only a log line is
        // written.
        if (view.requestFocus()){
            val imm:InputMethodManager =(getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            Log.d("keyboard_if","open")
        }
        else{
            Log.d("keyboard_if","close")
        }
    }

    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
        // The pending poll is removed after the back dispatch.
        if (apiRunnable!=null)
        apiHandler.removeCallbacks(apiRunnable!!)
    }

    /**
     * Drops any queued poll, and the answer of one in flight, so neither runs against a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        detailsCall = null
        if (apiRunnable!=null)
        apiHandler.removeCallbacks(apiRunnable!!)
    }

    /**
     * Restarts an interrupted poll at once rather than waiting another 5000 ms. A request still in
     * flight from before the pause is superseded, so only one poll chain runs.
     */
    override fun onResume() {
        super.onResume()
        if (isHandlerRun){
            setTimerApiHandler()
            getImageDetails()
        }
    }

    override fun onPause() {
        // Stops the queued poll while in the background; isHandlerRun is left set so onResume can
        // restart it.
        if (apiRunnable!=null)
        apiHandler.removeCallbacks(apiRunnable!!)
        super.onPause()
    }
}
