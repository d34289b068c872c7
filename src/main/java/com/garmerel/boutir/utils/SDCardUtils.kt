package com.garmerel.boutir.utils

import android.content.Context
import android.os.Environment

object SDCardUtils {

    /**
     * True when shared external storage is mounted for reading and writing.
     */
    fun isSDCardEnable(): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    /**
     * The app's own DCIM folder on external storage (Android/data/<package>/files/DCIM),
     * which needs no storage permission; the app's files directory when external storage is not
     * available.
     */
    fun getDCIMPath(context: Context): String {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM) ?: context.filesDir
        return dir.absolutePath
    }
}
