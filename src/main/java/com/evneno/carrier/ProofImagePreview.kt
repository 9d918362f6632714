/*
 * Decodes a base64 string into a bitmap and shows it under its title, or shows a short notice when
 * decoding fails.
 */
package com.evneno.carrier

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The title and the JPEG stored as base64 (as the repository encodes proofs); nothing when there
 * is no image.
 */
@Composable
fun ProofImagePreview(language: AppLanguage, title: String, imageBase64: String) {
    // A blank string draws nothing, not even the title.
    if (imageBase64.isBlank()) return
    // Remembered per string, so the image is decoded once rather than on every recomposition.
    val bitmap = remember(imageBase64) {
        // Bad base64 throws, and bytes that form no image decode to null; both end in the notice
        // below.
        runCatching {
            val bytes = Base64.decode(imageBase64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }
    Text(title, color = Dark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    if (bitmap == null) {
        Text(tr(language, "图片无法显示", "The image cannot be shown", "Изображение не удаётся показать"), color = Muted, fontSize = 12.sp)
    } else {
        // At most 220 dp tall, scaled to fit without cropping or changing its aspect ratio.
        Image(bitmap.asImageBitmap(), title, Modifier.fillMaxWidth().heightIn(max = 220.dp), contentScale = ContentScale.Fit)
    }
}
