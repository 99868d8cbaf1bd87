package com.teltalia.ui

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Renders the URL as a black-on-white QR code bitmap, qrPixels wide and high. */
internal fun qrBitmap(url: String, qrPixels: Int): Bitmap {
  val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, qrPixels, qrPixels)
  // Row-major walk: with width 3, square 7 is x 1, y 2; set modules become opaque black, the rest
  // opaque white.
  val pixels = IntArray(matrix.width * matrix.height) { square ->
    if (matrix[square % matrix.width, square / matrix.width]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
  }
  return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
