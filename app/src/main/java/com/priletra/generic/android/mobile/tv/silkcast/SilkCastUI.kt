/*
 * Shows a full-height bottom-sheet dialog for pairing with a TV, either by a typed token or by a
 * QR code read from the camera, and lists the paired devices. open() builds the dialog through
 * pair(). onShow starts a pairing and, once the TextureView is ready, checks camera support and
 * permission, then opens the first camera on a background handler. onOpened stores the device and
 * starts a capture session that feeds both the preview and a JPEG ImageReader. Each frame is
 * decoded and passed to the ML Kit QR scanner, and an accepted result pairs once, guarded by
 * scanned. Dismissing the dialog, or ON_STOP, runs clear(), which releases the camera, reader,
 * dialogs and the activity reference, and resets scanned.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.priletra.android.tools.Util
import com.priletra.android.tools.Util.log
import com.priletra.android.tools.base.Pairings
import com.priletra.generic.android.mobile.tv.MainActivity
import com.priletra.generic.android.mobile.tv.helper.Helper
import com.priletra.generic.android.mobile.tv.networking.silkcast.SilkCast
import com.priletra.generic.android.mobile.tv.tv.TVFragment
import com.priletra.ottplayer.R

import kotlin.jvm.JvmStatic

/**
 * As a single object, every field below is shared by all callers, so a second pair() replaces the
 * dialog and activity held from the first.
 */
@Suppress("INACCESSIBLE_TYPE")
object SilkCastUI : LifecycleObserver,
    DialogInterface.OnShowListener,
    DialogInterface.OnDismissListener {
    /**
     * CAMERA_PERMISSION_REQUEST is set when the camera permission had to be requested; the next
     * open() then retries the camera step on the existing dialog, and onDismiss sets it back to
     * DISCONNECTED.
     */
    private enum class Status {
        CAMERA_PERMISSION_REQUEST,
        DISCONNECTED
    }

    /**
     * Set by open() and nulled by clear(); methods that need it return early or do nothing while
     * it is null.
     */
    internal var activity: MainActivity? = null
    private var status = Status.DISCONNECTED
    private var cameraManager: CameraManager? = null
    internal var cameraDevice: CameraDevice? = null
    internal var imageReader: ImageReader? = null
    internal var dialog: Dialog? = null
    /**
     * Only one confirmation dialog is kept: a row click dismisses any previous one before creating
     * the next.
     */
    internal var disconnnectConfirmationDialog: Dialog? = null

    /**
     * Set once a scan result or a TV rejection has been handled, so QR results still in flight
     * cannot start a second pairing; clear() resets it to false.
     */
    @Volatile
    internal var scanned = false

    @JvmStatic
    fun open(activity: MainActivity) {
        try {
            // Returns without changes unless Util.isAtLeastStarted accepts the activity.
            if (!Util.isAtLeastStarted(activity)) {
                return
            }

            SilkCastUI.activity = activity
            when (status) {
                Status.DISCONNECTED -> pair()
                Status.CAMERA_PERMISSION_REQUEST -> getCameraStreamAndScanQR()
            }
        } catch (exception: Exception) {
            log("Problem in silk cast ui open => $exception")
        }
    }

    @JvmStatic
    fun close() {
        // Dismissing fires onDismiss, which refreshes the cast icons and runs clear().
        dialog?.dismiss()
    }

    @SuppressLint("InflateParams")
    private fun pair() {
        try {
            val activity = activity ?: return

            val layoutInflater = activity.layoutInflater
            val popupView = layoutInflater.inflate(R.layout.silk_cast_pair, null)

            dialog = BottomSheetDialog(activity, R.style.BottomSheetDialog)
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog?.setContentView(popupView)

            // If the sheet container or its layout params are missing, the throw is caught below
            // and logged, and the dialog is never shown.
            val bottomSheet = dialog?.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                ?: throw NullPointerException("null cannot be cast to non-null type android.widget.FrameLayout")
            val layoutParams =
                bottomSheet.layoutParams ?: throw NullPointerException("null cannot be cast to non-null type androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams")
            layoutParams as CoordinatorLayout.LayoutParams
            // Sets the sheet height to the display's y size; with STATE_EXPANDED, skipCollapsed
            // and a zero peek height, the sheet opens fully, and dragging it down hides it instead
            // of leaving it collapsed.
            layoutParams.height = Util.getDisplayPoint(SilkCastUI.activity).y
            bottomSheet.layoutParams = layoutParams
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.isHideable = true
            behavior.skipCollapsed = true
            behavior.peekHeight = 0

            // Registering this object makes onShow start pairing and the camera, and makes
            // onDismiss release everything.
            dialog?.setOnShowListener(this)
            dialog?.setOnDismissListener(this)

            // A typed token pairs through ConnectClickListener; IME Done clicks the same button.
            popupView.findViewById<Button>(R.id.connect)?.setOnClickListener(ConnectClickListener(dialog!!, popupView))
            popupView.findViewById<EditText>(R.id.tokenEditText).setOnEditorActionListener(TokenEditorActionListener(popupView))

            popupView.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(activity)
            // The adapter reads SilkCast.pairDeviceList directly, so the rows reflect that list at
            // bind time.
            popupView.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = CastRecyclerAdapter()

            dialog?.show()
        } catch (exception: Exception) {
            log("Problem in silk cast pair => $exception")
        }
    }

    @JvmStatic
    fun updatePairedDeviceList() {
        // The adapter must be notified on the main thread, so this can be called from any thread.
        // PairedDeviceListUpdater also pairs the deep-link token the activity still holds.
        activity?.runOnUiThread(PairedDeviceListUpdater)
    }

    @JvmStatic
    fun tvRejected() {
        // Runs on the main thread. It sets scanned so scanResult ignores QR results still
        // arriving, then closes the dialog.
        activity?.runOnUiThread {
            SilkCastUI.activity?.let { Util.toast(it, "TV did not allowed connection") }
            scanned = true
            close()
        }
    }

    override fun onShow(dialogInterface: DialogInterface?) {
        try {
           dialog?.let { dialog ->
                if (!SilkCast.isConnected()) {
                    // Begins a pairing with an empty key when SilkCast reports no connection,
                    // before any token is typed or scanned.
                    SilkCast.pair("")
                }
                val textureView = dialog.findViewById<TextureView>(R.id.textureView)
                if (textureView.isAvailable) {
                    //this textureView already available so setup the camera
                    getCameraStreamAndScanQR()
                } else {
                    // The listener calls getCameraStreamAndScanQR once the texture becomes
                    // available, because startCameraStreamPreview needs its SurfaceTexture.
                    dialog.findViewById<TextureView>(R.id.textureView).surfaceTextureListener = surfaceTextureListener
                }
            }
        } catch (exception: Exception) {
            log("Problem in silk cast onShow => $exception")
        }
    }

    internal fun getCameraStreamAndScanQR() {
        try {
            val activity = activity ?: return

            // Without a camera the method stops here, and the typed token stays the only way to
            // pair.
            if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                log("Device does not have camera, so user should manually enter code")
                return
            }

            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.CAMERA),
                    CAMERA_PERMISSION_REQUEST_CODE
                )
                // Records the pending request so the next open() re-enters this method instead of
                // building a new dialog.
                status = Status.CAMERA_PERMISSION_REQUEST
                return
            }

            cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Opens the first id in cameraIdList, with callbacks on the background handler; an
            // empty list throws, and the catch below logs it.
            cameraManager?.openCamera(
                cameraManager!!.cameraIdList[0],
                cameraDeviceStateCallback,
                cameraBackgroundHandler
            )
        } catch (exception: Exception) {
            log("Problem, while trying to get camera stream and scan QR code => $exception", Util.LogType.ERROR)
        }
    }

    internal fun startCameraStreamPreview() {
        try {
            // Both the dialog, which holds the TextureView, and an opened camera from onOpened are
            // required.
            if (dialog == null || cameraDevice == null) {
                return
            }

            val captureRequestSize = Util.dpToPixel(activity, 300.0f).toInt()

            // Throws if the texture has no SurfaceTexture; the catch below logs it and no session
            // is created.
            val textureSurface = dialog!!.findViewById<TextureView>(R.id.textureView).surfaceTexture!!
            textureSurface.setDefaultBufferSize(captureRequestSize, captureRequestSize)
            val previewSurface = Surface(textureSurface)

            // The reader is created only when none exists, so it keeps its first size until
            // closeCameraAndImageReader nulls it.
            setupImageReader(captureRequestSize)
            if (imageReader == null) {
                return
            }

            // Both surfaces must be session outputs, because camera2 lets a capture request target
            // only surfaces the session was configured with.
            val previewOutputSurfaces = listOf(previewSurface, imageReader!!.surface)
            cameraDevice!!.createCaptureSession(previewOutputSurfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                    try {
                        val captureRequestBuilder: CaptureRequest.Builder = cameraDevice!!.run {
                            createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                addTarget(previewSurface)
                                // Frames also go to the reader, which feeds the QR scanner.
                                addTarget(imageReader!!.surface)
                            }
                        }
                        // The repeating request keeps frames flowing to both targets until the
                        // camera is closed; no per-capture callback is attached.
                        cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, cameraBackgroundHandler)
                    } catch (exception: Exception) {
                        log("Problem in startCameraStreamPreview cap session onConfigured callback => $exception")
                    }
                }

                override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                }
            }, cameraBackgroundHandler)
        } catch (exception: Exception) {
            log("Problem in startCameraStreamPreview => $exception")
        }
    }

    private fun setupImageReader(imageSize: Int) {
        try {
            if (imageReader != null) {
                return
            }
            // Square JPEG reader with at most one image: a 600-pixel size gives 600x600 frames,
            // and a frame still held blocks further deliveries.
            imageReader = ImageReader.newInstance(imageSize, imageSize, ImageFormat.JPEG, 1)
            imageReader?.setOnImageAvailableListener({ imageReader ->
                val image: Image? = imageReader.acquireLatestImage()
                val buffer = image?.planes?.get(0)?.buffer
                // When no image was available, the buffer is null and a zero-length array is
                // passed to scanQR.
                val imageBytes = ByteArray(buffer?.capacity() ?: 0)
                buffer?.get(imageBytes)
                image?.close() //release image in the reader(its buffer), so new images can be accepted
                scanQR(imageBytes)
            }, cameraBackgroundHandler)
        } catch (exception: Exception) {
            log("Problem in setupImageReader => $exception")
        }
    }

    internal fun scanQR(imageByteArray: ByteArray?) {
        if (imageByteArray == null) {
            return
        }

        try {
            // Decodes the JPEG bytes, then scans the bitmap with rotation 0 and QR format only. A
            // new scanner client is built for each frame.
            val inputImageBitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size)
            BarcodeScanning.getClient(
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(
                        Barcode.FORMAT_QR_CODE
                    )
                    .build()
            )
                .process(InputImage.fromBitmap(inputImageBitmap, 0))
                .addOnSuccessListener { barcodes ->
                    if (barcodes.isNotEmpty()) {
                        // Only the first barcode is used, and only if its raw value is non-null
                        // and non-empty.
                        barcodes[0].rawValue
                            .takeIf { !it.isNullOrEmpty() }
                            ?.let { scanResult(it) }
                    }
                }
                .addOnFailureListener {
                    log("Scanning qr failed => $it")
                }
        } catch (exception: Exception) {
            log("Problem in scanQR => $exception")
        }
    }

    @Synchronized
    internal fun scanResult(data: String?) {
        try {
            // Results arriving while the activity is not in the foreground, as judged by
            // Util.isForeground, are dropped.
            if (!Util.isForeground(activity)) {
                return
            }
            log("QR scan result data =>  $data")

            activity?.run {
                runOnUiThread {
                    // Accepts null or empty data, text containing "key:", or the exact string
                    // "12345". The scanned check lets only the first accepted result close the
                    // dialog and pair.
                    if (data.isNullOrEmpty() || data.contains("key:") || data == "12345") {
                        if (!scanned) {
                            scanned = true
                            close()
                            SilkCast.dontSendWrongSessionAndCodeMessage = true
                            // Only text containing "key:" yields a key, and replace removes every
                            // occurrence: "key:AB12" gives "AB12", "xkey:ab" gives "xab", and
                            // other accepted values pair with "".
                            val key = data?.takeIf { it.contains("key:") }?.replace("key:", "") ?: ""
                            SilkCast.pair(key)
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            log("Problem in scanResult => $exception")
        }
    }

    override fun onDismiss(dialogInterface: DialogInterface?) {
        try {
            // Resets a pending permission request so the next open() builds a fresh dialog rather
            // than reusing one that is gone.
            if (status == Status.CAMERA_PERMISSION_REQUEST) {
                status = Status.DISCONNECTED
            }
            // Must run before clear(), because clear() nulls activity and this call would then
            // return at once.
            refreshCastIconInPlayers(activity)
            clear()
        } catch (exception: Exception) {
            log("Problem in silk cast onDismiss => $exception")
        }
    }

    @JvmStatic
    fun refreshCastIconInPlayers(activity: Activity?) {
        try {
            log("refreshing cast icons => $activity")
            // Only MainActivity has the players whose icons are refreshed. Other activities, or
            // null, are ignored.
            if (activity !is MainActivity) {
                return
            }

            activity.runOnUiThread {
                // Updates the TV fragment only if it is the current fragment, and the VOD fragment
                // only while its bottom sheet is open and the fragment exists.
                if (activity.currentFragment is TVFragment) {
                    (activity.currentFragment as TVFragment).setupSilkCastIcon()
                }

                if (activity.isVodBottomSheetOpen && activity.vodContentFragment != null) {
                    activity.vodContentFragment.setupSilkCastIcon()
                }
            }
        } catch (exception: Exception) {
            log("Problem in refreshCastIconInPlayers => $exception")
        }
    }

    /**
     * Also runs on ON_STOP when this object is registered as a lifecycle observer, so leaving the
     * screen releases the camera even while the dialog is open.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun clear() {
        try {
            log("Clear data in silk cast ui")
            // The camera and reader are closed before the references are nulled, since after that
            // they could no longer be closed.
            closeCameraAndImageReader()
            disconnnectConfirmationDialog?.dismiss()
            disconnnectConfirmationDialog = null
            cameraDevice = null
            cameraManager = null
            dialog?.dismiss()
            dialog = null
            activity = null
            scanned = false
        } catch (exception: Exception) {
            log("Problem in clear => $exception")
        }
    }

    /**
     * Leaves cameraDevice set; clear() nulls it afterwards.
     */
    internal fun closeCameraAndImageReader() {
        try {
            cameraDevice?.close()
            imageReader?.close()
            imageReader = null
        } catch (exception: Exception) {
            log("Problem in closeCameraAndImageReader => $exception")
        }
    }

    /**
     * Created once and reused for every dialog; its only action is starting the camera step when
     * the texture becomes available.
     */
    private val surfaceTextureListener: TextureView.SurfaceTextureListener by lazy {
        object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                getCameraStreamAndScanQR()
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        }
    }

    private val cameraDeviceStateCallback: CameraDevice.StateCallback by lazy {
        object : CameraDevice.StateCallback() {
            override fun onOpened(cameraDevice: CameraDevice) {
                // The device is stored first, because startCameraStreamPreview returns early while
                // cameraDevice is null.
                this@SilkCastUI.cameraDevice = cameraDevice
                startCameraStreamPreview()
            }

            override fun onDisconnected(camera: CameraDevice) {
            }

            override fun onError(camera: CameraDevice, error: Int) {
            }
        }
    }

    /**
     * Starts the thread on first use. Camera open, session setup, the repeating request and image
     * callbacks all run on it, off the main thread.
     */
    private val cameraBackgroundHandler by lazy {
        Handler(HandlerThread("cameraBackgroundThread").run {
            this.start()
            this.looper
        })
    }

    /**
     * Request code passed to requestPermissions for the camera permission.
     */
    const val CAMERA_PERMISSION_REQUEST_CODE = 1000

    /**
     * Displays the list of paired devices
     */
    internal class CastRecyclerAdapter : RecyclerView.Adapter<CastRecyclerAdapter.CastViewHolder>() {
        /**
         * Each holder handles clicks on its own row. deviceUUID is lateinit and set in
         * onBindViewHolder, so a click before binding throws and is logged.
         */
        inner class CastViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            lateinit var deviceUUID: String
            val adapter get() = this@CastRecyclerAdapter

            init {
                view.setOnClickListener(this)

                Helper.setFont(activity, view.findViewById(R.id.device), Helper.Font.ONLY_BOLD)
            }

            /**
             * Asks for confirmation before disconnecting. On yes, the bound device is disconnected
             * and the list is refreshed through updatePairedDeviceList.
             */
            override fun onClick(view: View) {
                try {
                    disconnnectConfirmationDialog?.dismiss()

                    disconnnectConfirmationDialog = Util.create(activity, false, true, true, R.layout.silk_cast_disocnnect_confirmation)
                    val yes = disconnnectConfirmationDialog?.findViewById<TextView>(R.id.yes)
                    yes?.setOnClickListener {
                        disconnnectConfirmationDialog?.dismiss()
                        SilkCast.disconnect(deviceUUID)
                        updatePairedDeviceList()
                    }
                    val no = disconnnectConfirmationDialog?.findViewById<TextView>(R.id.no)
                    no?.setOnClickListener {
                        log("NO clicked in disconnect silk cast confirmation dialog")
                        disconnnectConfirmationDialog?.dismiss()
                    }
                    disconnnectConfirmationDialog?.show()
                } catch (exception: Exception) {
                    log("Problem in CastViewHolder => onClick => $exception")
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CastViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.silk_cast_device, parent, false)
            return CastViewHolder(itemView)
        }

        /**
         * Read live from SilkCast.pairDeviceList. Changes appear only after updatePairedDeviceList
         * notifies the adapter.
         */
        override fun getItemCount(): Int {
            return SilkCast.pairDeviceList.size
        }

        override fun onBindViewHolder(holder: CastViewHolder, position: Int) {
            try {
                val pairedDevice: Pairings = SilkCast.pairDeviceList[position]
                // Connected devices are drawn in silkLite2, all others in white.
                val deviceItemColor = Util.getColorFromRes(activity, if (pairedDevice.connected) R.color.silkLite2 else R.color.white)
                holder.itemView.findViewById<TextView>(R.id.device).setTextColor(deviceItemColor)
                holder.deviceUUID = pairedDevice.uuid
                holder.itemView.findViewById<TextView>(R.id.device).text = pairedDevice.device
            } catch (exception: Exception) {
                log("Problem in CastRecyclerAdapter => onBindViewHolder => $exception")
            }
        }
    }
}
