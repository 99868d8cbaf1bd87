/*
 * Turns avatar choices into short string values and checks them. A value is either "preset:N",
 * which picks an entry of a fixed name list, or "image:" followed by a Base64 PNG. The import
 * function builds the image form: it reads the picked file up to a size cap, decodes it at reduced
 * resolution, crops the centre square, and scales it to 256×256. validate accepts null, preset
 * indices in range, and image values whose decoded sides are each 1 to 512 pixels.
 */
package com.teltalia.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

object AvatarStore {
    const val MAX_IMPORT_BYTES = 2_000_000
    val presets = listOf(
        "Bonnet rouge", "Boucles violettes", "Robot", "Exploratrice", "Alien", "Renard", "Panda", "Tigre", "Husky", "Hibou",
        "Nova · femme", "Milo · homme", "Luna · chat", "Iris · androïde", "Rose · femme", "Noé · homme", "Panda roux",
        "Atlas · androïde", "Chloé · blonde", "Sora · homme", "Pingouin", "Sylve · esprit",
    )

    /**
     * The index is not checked here; validate rejects out-of-range values, so with 22 presets
     * "preset:22" fails.
     */
    fun preset(index: Int) = "preset:$index"

    fun import(context: Context, uri: Uri): String {
        val input = context.contentResolver.openInputStream(uri) ?: error("Impossible d’ouvrir cette image.")
        val bytes = input.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                // The size is checked before writing, so the buffer never exceeds
                // MAX_IMPORT_BYTES; a file of exactly 2,000,000 bytes still passes.
                if (output.size() + read > MAX_IMPORT_BYTES) throw IllegalArgumentException("L’image dépasse 2 Mo. Choisissez une image plus légère.")
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This decode only fills in the dimensions, without allocating pixels. They stay
        // non-positive when the bytes are not a decodable image.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("Ce fichier n’est pas une image compatible.")
        var sample = 1
        // Doubles the sample until both sides fit within 1024. For a 3000×2000 image, sample 4
        // gives 750×500.
        while (bounds.outWidth / sample > 1024 || bounds.outHeight / sample > 1024) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: error("Impossible de décoder cette image.")
        val size = minOf(decoded.width, decoded.height)
        // Crops the centre square; for 750×500 the square is 500 pixels wide, with an x offset of
        // 125 and a y offset of 0.
        val cropped = Bitmap.createBitmap(decoded, (decoded.width - size) / 2, (decoded.height - size) / 2, size, size)
        val scaled = Bitmap.createScaledBitmap(cropped, 256, 256, true)
        val png = ByteArrayOutputStream().apply { scaled.compress(Bitmap.CompressFormat.PNG, 100, this) }
        // The bitmap calls may return their input unchanged, so only distinct instances are
        // recycled, and decoded is recycled last.
        if (scaled !== cropped) scaled.recycle()
        if (cropped !== decoded) cropped.recycle()
        decoded.recycle()
        return "image:${Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)}"
    }

    fun validate(value: String?): Boolean {
        if (value == null) return true
        if (value.startsWith("preset:")) return value.removePrefix("preset:").toIntOrNull()?.let { it in presets.indices } == true
        if (!value.startsWith("image:") || value.length > 500_000) return false
        // Malformed Base64 or a decode error becomes false instead of an exception.
        return runCatching {
            val bytes = Base64.decode(value.removePrefix("image:"), Base64.DEFAULT)
            BitmapFactory.Options().apply { inJustDecodeBounds = true }.also {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it)
            }.let { it.outWidth in 1..512 && it.outHeight in 1..512 }
        }.getOrDefault(false)
    }
}
