package com.quaderia.pilztracker.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.quaderia.pilztracker.util.ExifHelper

import java.io.File

// Falls back to decoding the file as-is when it could not be normalized
internal fun loadUprightBitmap(destFile: File): Bitmap? {
    // The normalized result is tried first; a null from it triggers a raw decode without rotation.
    return ExifHelper.normalizeAndSaveUpright(destFile)
        ?: BitmapFactory.decodeFile(destFile.absolutePath)
}
