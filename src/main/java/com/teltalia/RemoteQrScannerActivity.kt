/*
 * Shows a camera preview and scans it for a pairing QR code, then hands a valid code's URI to
 * TvApprovalActivity and closes. The UI thread only sets flags and posts work, and every camera
 * open, configure and release runs on one HandlerThread, so those steps happen in order. The
 * camera starts only once three things hold: the activity is resumed, the preview surface exists
 * and camera permission is granted. Whichever of onResume, surface availability or the permission
 * result comes last triggers it. The visible flag and the completed flag are shared between
 * threads.
 */
package com.teltalia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.teltalia.remote.RemotePairLink
import com.teltalia.sync.TvLoginLink
import com.teltalia.ui.Action
import com.teltalia.ui.Ink
import com.teltalia.ui.KbeTheme
import com.teltalia.ui.SectionTitle
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Scans the pairing QR code displayed by the TV; the camera preview and
 * decoder run on a dedicated background thread.
 */
class RemoteQrScannerActivity : ComponentActivity() {
  /**
   * When permission is denied, the message appears and the layout adds a button that asks again.
   */
  private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
    if (ok) startCamera() else message = "Autorisez la caméra pour scanner le QR code, ou utilisez le code à six chiffres."
  }
  /**
   * Read and written only inside blocks posted to the camera thread, apart from the release in the
   * catch, which also runs there.
   */
  private var camera: Camera? = null
  private var preview: TextureView? = null
  private val thread = HandlerThread("kbe-qr-camera")
  private var cameraHandler: Handler? = null
  /**
   * Volatile because the camera thread and the preview callback read it while the UI thread sets
   * it in onResume and onPause.
   */
  @Volatile private var visible = false
  /**
   * Set at most once, so later decoded frames cannot launch a second approval screen.
   */
  private val completed = AtomicBoolean(false)
  private var message by mutableStateOf("")

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The handler must exist before any startCamera call, because startCamera returns early while
    // it is null.
    thread.start(); cameraHandler = Handler(thread.looper)
    // FLAG_SECURE blocks screenshots and screen recording of this window.
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    setContent {
      KbeTheme("champagne") {
        Column(Modifier.fillMaxSize().background(Ink.background).windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
          SectionTitle("Associer votre TV", "Cadrez le QR code affiché dans KBE Stream sur votre télévision.")
          Box(Modifier.weight(1f).fillMaxWidth().background(Color.Black, RoundedCornerShape(24.dp)), contentAlignment = Alignment.Center) {
            AndroidView(factory = { context ->
              TextureView(context).also { view ->
                preview = view
                view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                  override fun onSurfaceTextureAvailable(surface: android.graphics.SurfaceTexture, width: Int, height: Int) = startCamera()
                  override fun onSurfaceTextureSizeChanged(surface: android.graphics.SurfaceTexture, width: Int, height: Int) = Unit
                  // Returning true lets the TextureView release the SurfaceTexture itself once the
                  // camera has been detached.
                  override fun onSurfaceTextureDestroyed(surface: android.graphics.SurfaceTexture): Boolean { releaseCamera(); return true }
                  override fun onSurfaceTextureUpdated(surface: android.graphics.SurfaceTexture) = Unit
                }
              }
            }, Modifier.fillMaxSize())
            // A purely visual frame: decoding uses the whole preview image, not just this square.
            Box(Modifier.size(240.dp).border(2.dp, Ink.gold, RoundedCornerShape(24.dp)))
          }
          Text(if (message.isBlank()) "Même Wi-Fi ou réseau local. Vous confirmerez l’association sur ce téléphone." else message, color = Ink.muted)
          // Shown for any non-blank message, including the invalid-code and camera-unavailable
          // messages.
          if (message.isNotBlank()) Action("Autoriser la caméra", { permission.launch(Manifest.permission.CAMERA) })
          Action("Fermer", { finish() }, Modifier.fillMaxWidth())
        }
      }
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) permission.launch(Manifest.permission.CAMERA)
  }

  override fun onResume() { super.onResume(); visible = true; startCamera() }
  override fun onPause() { visible = false; releaseCamera(); super.onPause() }
  override fun onDestroy() { releaseCamera(); thread.quitSafely(); preview = null; super.onDestroy() }

  private fun startCamera() {
    val threadHandler = cameraHandler ?: return
    // These checks only avoid a needless post; the camera thread checks the state again.
    if (!visible || preview?.isAvailable != true) return
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
    threadHandler.post {
      // Checked again on the camera thread because pause or completion may have happened after the
      // post, and camera != null prevents a second open.
      if (!visible || camera != null || completed.get()) return@post
      try {
        // Prefer the first back-facing camera, falling back to camera 0.
        val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull { id ->
          val info = Camera.CameraInfo()
          Camera.getCameraInfo(id, info)
          info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
        } ?: 0
        val info = Camera.CameraInfo(); Camera.getCameraInfo(cameraId, info)
        val opened = Camera.open(cameraId); camera = opened
        val parameters = opened.parameters
        // Closest size to 640x480 within 1280x720, else the smallest supported size.
        val size = parameters.supportedPreviewSizes
          .filter { it.width <= 1280 && it.height <= 720 }
          .minByOrNull { kotlin.math.abs(it.width - 640) + kotlin.math.abs(it.height - 480) }
          ?: parameters.supportedPreviewSizes.minBy { it.width * it.height }
        parameters.setPreviewSize(size.width, size.height)
        parameters.previewFormat = ImageFormat.NV21
        if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
          parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        opened.parameters = parameters
        val rotation = when (windowManager.defaultDisplay.rotation) {
          Surface.ROTATION_90 -> 90
          Surface.ROTATION_180 -> 180
          Surface.ROTATION_270 -> 270
          else -> 0
        }
        // Matches the sensor's mounting angle to the screen rotation, for example sensor 90 at
        // display rotation 270 gives (90 - 270 + 360) % 360 = 180.
        opened.setDisplayOrientation((info.orientation - rotation + 360) % 360)
        // A missing surface throws here, and the catch below releases the camera and shows the
        // unavailable message.
        opened.setPreviewTexture(preview?.surfaceTexture ?: throw IllegalStateException())
        val reader = QRCodeReader(); val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        // Callbacks arrive on this HandlerThread's looper because the camera was opened on it, so
        // this plain var is never touched by two threads at once.
        var lastFrame = 0L
        opened.setPreviewCallbackWithBuffer { bytes, cameraForBuffer ->
          try {
            // Limits decoding to one frame per 200 ms. An early return still passes through
            // finally, which hands the buffer back.
            if (!visible || completed.get() || SystemClock.elapsedRealtime() - lastFrame < 200) return@setPreviewCallbackWithBuffer
            lastFrame = SystemClock.elapsedRealtime()
            // Uses only the first width*height bytes, which hold the NV21 luminance plane, so the
            // chroma data is ignored.
            val bitmap = BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(bytes, size.width, size.height, 0, 0, size.width, size.height, false)))
            // A frame with no readable code makes decode throw, which becomes null here.
            val value = runCatching { reader.decode(bitmap, hints).text }.getOrNull()
            reader.reset()
            if (value != null) {
              val uri = Uri.parse(value)
              // Accepts a pairing link, or a TV login link only when its encoded fragment has no
              // "remote" key.
              val valid = RemotePairLink.parse(uri) != null || (TvLoginLink.parse(uri) != null && uri.getQueryParameterSafeRemoteAbsent())
              when {
                !valid -> runOnUiThread { message = "Ce QR code n’est pas une association KBE Stream valide." }
                // compareAndSet lets exactly one thread win even if several frames decode before
                // the activity finishes.
                completed.compareAndSet(false, true) -> runOnUiThread {
                  startActivity(Intent(this, TvApprovalActivity::class.java).setAction(Intent.ACTION_VIEW).setData(uri)); finish()
                }
              }
            }
          } finally { if (visible && !completed.get()) runCatching { cameraForBuffer.addCallbackBuffer(bytes) } }
        }
        // NV21 uses 12 bits per pixel, for example 640*480*3/2 = 460800 bytes.
        opened.addCallbackBuffer(ByteArray(size.width * size.height * 3 / 2))
        opened.startPreview()
        // Covers a pause that happened during setup, so the opened camera is not left running.
        if (!visible) { opened.release(); camera = null }
      } catch (error: Exception) {
        runCatching { camera?.release() }; camera = null
        runOnUiThread { message = "La caméra n’est pas disponible. Fermez les autres applications caméra puis réessayez." }
      }
    }
  }

  private fun releaseCamera() {
    // Posting runs the release after any pending start on the same thread. The runCatching calls
    // keep one failed step from skipping the others.
    cameraHandler?.post {
      camera?.let {
        runCatching { it.setPreviewCallbackWithBuffer(null) }
        runCatching { it.stopPreview() }
        runCatching { it.release() }
      }
      camera = null
    }
  }
}

// True when the encoded fragment carries no "remote" key among its '&'-separated pairs.
private fun Uri.getQueryParameterSafeRemoteAbsent(): Boolean =
    encodedFragment.orEmpty()
        .split('&')
        .none { it.substringBefore('=') == "remote" }
