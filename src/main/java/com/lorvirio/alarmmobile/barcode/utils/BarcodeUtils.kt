/*
 * Renders a string as a QR code bitmap of the requested size. ZXing's QRCodeWriter builds a bit
 * matrix, and each cell is then copied pixel by pixel into an RGB_565 bitmap.
 */
package com.lorvirio.alarmmobile.barcode.utils

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

internal object BarcodeUtils {

    @Throws(WriterException::class)
    fun getQRCodeBitmapFromUrl(url: String, width: Int, height: Int, marginSize: Int): Bitmap {
        // The margin hint sets the width of the quiet zone around the code.
        val hintMap = mapOf<EncodeHintType, Int>(EncodeHintType.MARGIN to marginSize)

        val bitMatrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hintMap)

        return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).apply {
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // A set matrix bit becomes opaque black and a clear bit becomes opaque white.
                    setPixel(x, y, if (bitMatrix.get(x, y)) 0xff000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
        }
    }
}
