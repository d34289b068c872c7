/*
 * Manages the app's working folders on disk and writes images into them. initAppFileFolder must
 * run first. It stores the root path in the shared companion field filePath, and every getter for
 * the temp, cache and crash folders, as well as for named subfolders, builds on that path and
 * creates the folder with mkdir when it is absent. saveFileToFolder writes a bitmap into one of
 * these folders, and the gallery and Uri helpers expose a saved file to other apps.
 */
package com.garmerel.boutir.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class FileUtils {

    companion object {
        private var filePath: String? = null

        private const val tempFileName = "temImage"
        private const val crashFileName = "crashFile"
        var cacheFileName = "cacheImage"


        /**
         * 創建APP主文件夾
         */
        fun initAppFileFolder(context: Context): String {
            // The SD card's DCIM folder is used when the card is available, and the app's private
            // files directory otherwise; in both cases the app name is the last path segment.
            filePath = if (SDCardUtils.isSDCardEnable()) {
                SDCardUtils.getDCIMPath(context) + File.separator + AppUtils.shared.getAppName(context)
            } else {
                context.filesDir.absolutePath + File.separator + AppUtils.shared.getAppName(context)
            }


            filePath?.let { path ->
                val file = File(path)
                if (!file.exists()) {
                    file.mkdir()
                }
                // Files left directly in the root are cleared on every init. Nested folders such
                // as temImage are removed only when they are empty, because File.delete does not
                // remove a non-empty directory.
                cleaFile(file)
            }

            return filePath.orEmpty()
        }

        /**
         * 獲取TemFile文件路径
         */
        fun getTemFilePath(): String {
            // mkdir creates only the last segment, so the root set up by initAppFileFolder must
            // already exist.
            val temPath: String = filePath + File.separator + tempFileName
            val file = File(temPath)
            if (!file.exists()) {
                file.mkdir()
            }
            return file.absolutePath
        }

        /**
         * 獲取TemFile文件
         */
        fun getTemFile(): File {
            val temPath: String = filePath + File.separator + tempFileName
            val file = File(temPath)
            if (!file.exists()) {
                file.mkdir()
            }
            return file
        }

        /**
         * 獲取CacheFile文件路径
         */
        fun getCacheFilePath(): String {
            val temPath: String = filePath + File.separator + cacheFileName
            val file = File(temPath)
            if (!file.exists()) {
                file.mkdir()
            }
            return file.absolutePath
        }

        /**
         * 獲取CacheFile文件
         */
        fun getCacheFile(): File {
            val temPath: String = filePath + File.separator + cacheFileName
            val file = File(temPath)
            if (!file.exists()) {
                file.mkdir()
            }
            return file
        }

        /**
         * 創建Subfolder
         */
        fun initSubFolder(name: String): String {
            // Unlike the getters, this returns the path as it was built, not the File's absolute
            // path.
            val temPath: String = filePath+ File.separator + name
            val file = File(temPath)
            if (!file.exists()) {
                file.mkdir()
            }

            return temPath
        }

        /**
         * 創建Subfolder
         */
        fun createSubFolder(fullPathName: String): String {
            // Takes a complete path rather than a name under filePath.
            val file = File(fullPathName)
            if (!file.exists()) {
                file.mkdir()
            }

            return file.absolutePath
        }

        /**
         * 獲取CrashFile文件路径
         */
        fun getCrashFilePath(): String {
            val temPath: String = filePath + File.separator + crashFileName
            val file = File(temPath)
            if (!file.exists()) {
                file.mkdir()
            }
            return file.absolutePath
        }

        /**
         * 删除相应目录文件
         */
        fun delFileWithPath(path: String) {
            // An empty path is ignored. A directory is deleted only when it is empty.
            if (TextUtils.isEmpty(path)) {
                return
            }
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }


        }

        /**
         * 清除臨時文件
         */
        fun cleanFileWithTem() {
            cleaFile(getTemFile())
        }

        /**
         * Deletes only the direct children of the folder and does not recurse.
         */
        private fun cleaFile(fileDirectory:File) {
            if (fileDirectory.exists()) {
                fileDirectory.listFiles().apply {
                    forEach {
                        it.delete()
                    }
                }
            }
        }

        fun saveFileToFolder(
            folderPath: String = getTemFilePath(),
            fileName: String,
            formatType: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
            sourceFile: Any,
        ): String? {
            // The extension is the enum name, so a fileName of photo with JPEG gives photo.JPEG.
            val file = File(folderPath + File.separator + fileName + "." + formatType.name)
            try {
                val outputStream = FileOutputStream(file)
                // An InputStream is decoded to a bitmap first, and a Bitmap is written as it is;
                // both are compressed at quality 100. Any other type leaves an empty file, and its
                // path is still returned.
                if (sourceFile is InputStream) {
                    BitmapFactory.decodeStream(sourceFile).compress(formatType, 100, outputStream)
                } else if (sourceFile is Bitmap) {
                    sourceFile.compress(formatType, 100, outputStream)
                }
                outputStream.flush()
                outputStream.close()
                return file.absolutePath
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Reached only when opening or writing the file threw an exception.
            return null
        }

        fun insertImageToGallery(context: Context, filePath: String, fileName: String) {
            try {
                // Copies the image into MediaStore with an empty description, then broadcasts a
                // media scan for the path.
                MediaStore.Images.Media.insertImage(
                    context.contentResolver,
                    filePath,
                    fileName,
                    ""
                )
                val uri = Uri.parse(filePath)
                refreshAndroidGallery(context, uri)
            } catch (ex: FileNotFoundException) {
                ex.printStackTrace()
            }
        }

        fun refreshAndroidGallery(context: Context, fileUri: Uri) {
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = fileUri
            context.sendBroadcast(intent)
        }

        fun getFileUri(filePath: String): Uri {
            val file = File(filePath)
            val context = Toolbox.appContext
            // From Android N, content URIs from FileProvider are used for sharing instead of file
            // URIs. The authority, which is the package name plus .fileprovider, must match the
            // provider declared in the manifest.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    file
                )
            } else {
                Uri.fromFile(file)
            }
            return uri
        }
    }
}
