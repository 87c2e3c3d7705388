/*
 * Turns images into recognized text and paints replacement text over it. Callers load an upright,
 * size-capped Bitmap with loadOrientedBitmap or decodeBitmapFromFile. They pass it to recognize,
 * which runs one shared Chinese ML Kit recognizer and reports the full text plus per-block boxes
 * through a callback. The blocks then go back into createAnnotatedBitmap, which paints each
 * block's translation over its box on a copy of the image. The recognizer is created lazily and
 * shared until release closes it, and createCameraPhotoUri supplies a file and content Uri that
 * the loaders can read later.
 */
package com.sellevia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import androidx.core.content.FileProvider
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * 使用 ML Kit Text Recognition (Chinese) 对文字块做识别，
 * 并在每个文字块区域内绘制保持原文框大小、字号自适应的覆盖。
 */
object Ocr {

    /**
     * Volatile so a recognizer published inside the synchronized block is seen by threads reading
     * it on the unlocked fast path in getRecognizer; it is null until first use and again after
     * release.
     */
    @Volatile private var recognizerInstance: TextRecognizer? = null

    /**
     * Double-checked locking: the unlocked check skips the monitor once a recognizer exists, and
     * the second check inside the lock stops two racing threads from each creating a client.
     */
    private fun getRecognizer(): TextRecognizer {
        if (recognizerInstance == null) {
            synchronized(Ocr) {
                if (recognizerInstance == null) {
                    recognizerInstance = TextRecognition.getClient(
                        ChineseTextRecognizerOptions.Builder().build()
                    )
                }
            }
        }
        return recognizerInstance!!
    }

    /**
     * Closes the shared recognizer under the same lock used for creation, so a later recognize
     * call builds a fresh one; if close throws, the error is swallowed and the field keeps the old
     * instance.
     */
    fun release() {
        synchronized(Ocr) {
            try {
                recognizerInstance?.close()
                recognizerInstance = null
            } catch (_: Throwable) {}
        }
    }

    /**
     * Rotation 0 is passed to ML Kit, so the bitmap must already be upright, as the loaders below
     * make it. onDone runs once on each path: recognition failure, empty text, success, or a
     * synchronous exception such as failing client creation.
     */
    fun recognize(bitmap: Bitmap, onDone: (Result<OcrResult>) -> Unit) {
        try {
            val image = InputImage.fromBitmap(bitmap, 0)
            getRecognizer().process(image)
                .addOnSuccessListener { visionText: Text ->
                    val fullText = visionText.text.trim()
                    // Whitespace-only results count as failure, so callers never receive an
                    // OcrResult with blank full text.
                    if (fullText.isEmpty()) {
                        onDone(Result.failure(Exception("未能识别出有效文字，请确保拍摄清晰并对准文字区域")))
                        return@addOnSuccessListener
                    }
                    // Blocks without a bounding box or with blank text are dropped, so the list
                    // can cover less than the full text; each kept block carries trimmed text.
                    val blocks = visionText.textBlocks.mapNotNull { block ->
                        val box = block.boundingBox
                        if (box != null && block.text.trim().isNotEmpty()) {
                            RecognizedBlock(block.text.trim(), box)
                        } else null
                    }
                    onDone(Result.success(OcrResult(fullText, blocks)))
                }
                .addOnFailureListener { e ->
                    onDone(Result.failure(e))
                }
        } catch (e: Exception) {
            onDone(Result.failure(e))
        }
    }

    /**
     * 在原图每个文字块的位置上画出文字块，文字块宽高始终保持原文参数。
     * 框内文字会根据 box 的宽高自动调整字号范围，确保能放在框内。
     */
    fun createAnnotatedBitmap(original: Bitmap, blocks: List<RecognizedBlock>): Bitmap {
        // Drawing goes onto a mutable ARGB_8888 copy so the input stays untouched; if copying
        // fails, the original comes back with no overlay.
        val result = original.copy(Bitmap.Config.ARGB_8888, true) ?: return original
        val canvas = Canvas(result)
        val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

        for (b in blocks) {
            val translated = b.translation.trim()
            // Blocks with a blank translation leave the original pixels visible.
            if (translated.isEmpty()) continue

            val box = b.boundingBox
            // Clamping keeps getPixel in range when a box reaches past the image edge. Colour is
            // sampled from the original, so overlays drawn for earlier blocks never affect later
            // ones.
            val centerX = box.centerX().coerceIn(0, original.width - 1)
            val centerY = box.centerY().coerceIn(0, original.height - 1)
            val pixel = original.getPixel(centerX, centerY)
            // Weighted luminance of the centre pixel, alpha ignored: grey 200,200,200 gives 200,
            // so the panel is near-white with black text; 40,40,40 gives 40, a dark panel with
            // white text.
            val luminance = 0.299 * ((pixel shr 16) and 0xFF) + 0.587 * ((pixel shr 8) and 0xFF) + 0.114 * (pixel and 0xFF)
            val isDarkBg = luminance < 128
            val bgColor = if (isDarkBg) Color.argb(235, 28, 28, 30) else Color.argb(240, 255, 255, 255)
            val fgColor = if (isDarkBg) Color.WHITE else Color.BLACK

            boxPaint.color = bgColor

            // The box grows by 4 px per side and is clipped to the image, so left 10 becomes 6 and
            // left 2 becomes 0.
            val bounds = RectF(
                (box.left - 4f).coerceAtLeast(0f),
                (box.top - 4f).coerceAtLeast(0f),
                (box.right + 4f).coerceAtMost(original.width.toFloat()),
                (box.bottom + 4f).coerceAtMost(original.height.toFloat())
            )
            canvas.drawRoundRect(bounds, 8f, 8f, boxPaint)

            // A 4 px inset per side with a 16 px floor keeps thin boxes usable; bounds of 100 by
            // 48 give width 92 and maxH 40, so the starting size is 28.
            val textWidth = (bounds.width() - 8f).coerceAtLeast(16f).toInt()
            val maxH = (bounds.height() - 8f).coerceAtLeast(16f)
            // 根据 box 大小确定字号，确保能放入 box 内
            var textSize = (maxH * 0.7f).coerceIn(12f, 64f)
            // Fake bold thickens strokes without needing a bold typeface.
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = fgColor
                isFakeBoldText = true
                this.textSize = textSize
            }
            // StaticLayout wraps at textWidth, so long text grows in height with each extra line
            // instead of running sideways.
            var staticLayout = StaticLayout.Builder
                .obtain(translated, 0, translated.length, textPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0f, 1.0f)
                .build()
            // 逐步缩小字号直到文字完全放入 box（最多 15 次，字号不大于 10 时停止）
            var iter = 0
            // The size check comes before the subtraction, so the final size can dip just under
            // 10: 12.6 becomes 10.6, then 8.6, and then the loop stops.
            while (staticLayout.height > maxH && textSize > 10f && iter < 15) {
                textSize -= 2f
                textPaint.textSize = textSize
                staticLayout = StaticLayout.Builder
                    .obtain(translated, 0, translated.length, textPaint, textWidth)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0f, 1.0f)
                    .build()
                iter++
            }
            // save and restore scope the translate to this block, so offsets don't pile up across
            // loop iterations.
            canvas.save()
            // Centres the layout vertically: bounds height 48 and layout height 30 give top + 9. A
            // layout taller than the bounds would give a negative offset, which is clamped to 2.
            val dy = bounds.top + ((bounds.height() - staticLayout.height) / 2f).coerceAtLeast(2f)
            canvas.translate(bounds.left + 4f, dy)
            staticLayout.draw(canvas)
            canvas.restore()
        }
        return result
    }

    /**
     * 将 Uri 内容复制到文件（支持 content:// 和 file://）。
     */
    fun copyUriToFile(ctx: Context, uri: Uri, destFile: File): Boolean {
        // The stream copy comes first and the descriptor read second; each counts as success only
        // if the destination ends up non-empty.
        try {
            // A null stream skips the copy without an exception, so control reaches the existence
            // check and, if nothing was written, the descriptor path.
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                destFile.outputStream().use { out ->
                    input.copyTo(out)
                }
            }
            if (destFile.exists() && destFile.length() > 0) return true
        } catch (e: Throwable) {
            Log.w("Ocr", "copyUriToFile openInputStream failed: ${e.message}")
        }
        try {
            // This second attempt overwrites whatever the first left in destFile.
            val fd = ctx.contentResolver.openFileDescriptor(uri, "r")
            fd?.use { pfd ->
                FileInputStream(pfd.fileDescriptor).use { input ->
                    destFile.outputStream().use { out -> input.copyTo(out) }
                }
            }
            return destFile.exists() && destFile.length() > 0
        } catch (e: Throwable) {
            Log.w("Ocr", "copyUriToFile openFileDescriptor failed: ${e.message}")
        }
        // Reached only when the descriptor path threw; failures are logged, never rethrown.
        return false
    }

    /**
     * 从文件解码 Bitmap，自动根据 EXIF 旋转处理方向问题。
     * @param maxDimension 最大边长（像素），超过则缩小以避免内存溢出
     */
    fun decodeBitmapFromFile(file: File, maxDimension: Int = 2048): Bitmap? {
        // A missing or empty file returns null at once instead of raising a decoder exception.
        if (!file.exists() || file.length() == 0L) return null
        
        // 方法1：使用 ImageDecoder（Android 9+），更好的方向处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and above, success here is final; this path applies no rotation matrix of
            // its own and leaves orientation to ImageDecoder.
            try {
                val source = ImageDecoder.createSource(file)
                // The header listener runs before the pixels are decoded, so the size and
                // allocator set here govern the one decode. Software memory keeps the pixels
                // readable for getPixel and copy in createAnnotatedBitmap.
                val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    // 设置目标尺寸以节省内存
                    val size = info.size
                    val srcW = size.width.toFloat()
                    val srcH = size.height.toFloat()
                    if (srcW > maxDimension || srcH > maxDimension) {
                        // Taking the larger ratio makes both sides fit: 4000 by 3000 with limit
                        // 2048 gives scale about 1.95 and a target of 2048 by 1536, keeping the
                        // aspect ratio.
                        val scale = max(srcW / maxDimension, srcH / maxDimension)
                        val newW = (srcW / scale).toInt().coerceAtLeast(1)
                        val newH = (srcH / scale).toInt().coerceAtLeast(1)
                        decoder.setTargetSize(newW, newH)
                    }
                    // 使用软件解码，避免生成硬件 Bitmap
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
                return bitmap
            } catch (e: Throwable) {
                // Any failure, including running out of memory, falls through to the BitmapFactory
                // path.
                Log.w("Ocr", "ImageDecoder decode failed, fallback to BitmapFactory: ${e.message}")
            }
        }
        
        // 方法2：使用 BitmapFactory + EXIF 旋转（兼容旧版本）
        try {
            // 首先读取图片尺寸
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The bounds-only decode reads just the header; width and height stay non-positive
            // when the file is not decodable, which returns null below.
            BitmapFactory.decodeFile(file.absolutePath, options)
            val rawW = options.outWidth
            val rawH = options.outHeight
            if (rawW <= 0 || rawH <= 0) return null
            
            // 计算采样率
            var sampleSize = 1
            // The sample size doubles until both sides fit: 4000 by 3000 with limit 2048 gives 2,
            // about 2000 by 1500. Because it moves in powers of two, the result can be close to
            // half the limit.
            while (rawW / sampleSize > maxDimension || rawH / sampleSize > maxDimension) sampleSize *= 2
            
            // 解码图片
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            var bitmap = BitmapFactory.decodeFile(file.absolutePath, decodeOptions) ?: return null
            
            // 读取 EXIF 方向并旋转
            val orientation = try {
                // A missing or unreadable orientation tag falls back to normal, so the bitmap
                // stays unrotated.
                ExifInterface(file.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            } catch (e: Exception) {
                ExifInterface.ORIENTATION_NORMAL
            }
            
            val matrix = Matrix()
            // Only the three pure rotations are handled; any other value leaves the matrix as
            // identity, so no new bitmap is made.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }
            
            if (!matrix.isIdentity) {
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // The source is recycled only when createBitmap returned a distinct bitmap, so the
                // returned one is never recycled.
                if (rotated != bitmap) bitmap.recycle()
                bitmap = rotated
            }
            
            return bitmap
        } catch (e: Throwable) {
            Log.e("Ocr", "BitmapFactory decodeFile failed", e)
            return null
        }
    }

    /**
     * 从 Uri 读取 Bitmap。优先通过 copyUriToFile 写入本地再用 decodeBitmapFromFile 解码，兼容性更好；失败时再尝试直接从 Uri 解码。
     */
    fun loadOrientedBitmap(ctx: Context, uri: Uri, maxDimension: Int = 2048): Bitmap? {
        if (uri.scheme == "file") {
            val path = uri.path
            if (path != null) {
                val f = File(path)
                if (f.exists() && f.length() > 0) {
                    val fromFile = decodeBitmapFromFile(f, maxDimension)
                    if (fromFile != null) return fromFile
                }
            }
        }
        // Other URIs are copied to a cache file first. The file is deleted once decoding has been
        // tried, or at once when the copy fails.
        val tempFile = File(ctx.cacheDir, "read_temp_${System.currentTimeMillis()}.jpg")
        // The millisecond timestamp gives each call its own cache name; the .jpg suffix is only a
        // name, since the decoders detect the format from the file's contents.
        if (copyUriToFile(ctx, uri, tempFile)) {
            val fromFile = decodeBitmapFromFile(tempFile, maxDimension)
            tempFile.delete()
            if (fromFile != null) return fromFile
        } else tempFile.delete()
        // Last resort, reached after a failed copy or a copied file that would not decode.
        return decodeDirectFromUri(ctx, uri, maxDimension)
    }

    /**
     * 直接从 Uri 读取并解码 Bitmap，带 EXIF 方向修正（拍照/相册常见方向问题）。
     */
    private fun decodeDirectFromUri(ctx: Context, uri: Uri, maxDimension: Int): Bitmap? {
        try {
            // The whole stream is kept in memory so the same bytes can be read three times: for
            // bounds, for pixels and for EXIF.
            val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
            if (bytes.isEmpty()) return null
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sampleSize = 1
            // If the bounds decode fails, both sizes are -1, the loop never runs, and the full
            // decode below returns null.
            while (opts.outWidth / sampleSize > maxDimension || opts.outHeight / sampleSize > maxDimension) sampleSize *= 2
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
            val orientation = try {
                ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                )
            } catch (_: Exception) { ExifInterface.ORIENTATION_NORMAL }
            // This repeats the file path's rotation rules, with EXIF read from the in-memory
            // bytes.
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }
            if (!matrix.isIdentity) {
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                if (rotated != bitmap) bitmap.recycle()
                bitmap = rotated
            }
            return bitmap
        } catch (e: Exception) {
            Log.e("Ocr", "decodeDirectFromUri failed", e)
            return null
        }
    }

    /**
     * 创建用于拍照的本地文件和 Uri
     */
    fun createCameraPhotoUri(ctx: Context): Pair<File, Uri> {
        // Internal cache is used when external cache is unavailable; the subfolder is created on
        // first use.
        val imageDir = ctx.externalCacheDir ?: ctx.cacheDir
        val photoDir = File(imageDir, "camera_photos")
        if (!photoDir.exists()) photoDir.mkdirs()

        // The timestamp has one-second resolution, so two calls in the same second return the same
        // path; the file itself is not created here.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val photoFile = File(photoDir, "photo_$timestamp.jpg")
        // The authority must match a FileProvider declared for this package whose paths include
        // camera_photos; otherwise getUriForFile throws IllegalArgumentException.
        val photoUri = FileProvider.getUriForFile(
            ctx,
            "${ctx.packageName}.fileprovider",
            photoFile
        )
        // The File lets the caller decode the capture later with decodeBitmapFromFile, while the
        // content Uri is the form that can be handed to other apps.
        return Pair(photoFile, photoUri)
    }
}
