/*
 * Gathers app-wide helpers behind one lazily created instance reached through `shared`. They read
 * the package label, version and debug flag from the package manager, report device identity and
 * screen size, and drive the clipboard, soft keyboard, status bar and image sharing. Most methods
 * keep no state and take a Context. getDeviceId keeps a generated id in PreferencesManager so
 * later calls return the same value. isDebug and the screen-size methods read Toolbox.appContext,
 * which must be set before they are called.
 */
package com.garmerel.boutir.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.util.Ran

class AppUtils {

    /**
     * Holder's INSTANCE is built the first time Holder is touched, and `shared` defers that touch
     * to its first read, so every caller of `shared` gets the same object.
     */
    private object Holder { val INSTANCE = AppUtils() }

    companion object {
        val shared : AppUtils by lazy { Holder.INSTANCE }
    }

    fun getAppName(context: Context): String? {
        val packageManagerx: PackageManager = context.packageManager
        var applicationInfo: ApplicationInfo? = null
        return try {
            val packageInfo: PackageInfo = packageManagerx.getPackageInfo(context.packageName, 0)
            applicationInfo = packageInfo.applicationInfo
            // labelRes is the string resource id of the manifest label. Null is returned when the
            // package lookup fails or the package has no application info.
            val stringId: Int = applicationInfo?.labelRes ?: return null
            context.getResources().getString(stringId)
        } catch (e: NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }


    fun getDeviceId(): String {
        var id = PreferencesManager.shared.readStringData("DEVICE_ID")
        // An empty string means no id has been stored yet. A new one is generated and saved, so
        // later calls read it back instead of generating again.
        if (id.length == 0) {
            id = Ran.genDeviceID()
            PreferencesManager.shared.saveDefaultData("DEVICE_ID",id)
        }
        return id
    }
    fun getVersionName(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName may be null. That case and a failed lookup both fall back to "1.0".
            packageInfo.versionName ?: "1.0"
        } catch (e: NameNotFoundException) {
            "1.0"
        }
    }

    fun getVersionCode(context: Context): String {
        var versionCode = "1"
        try {
            // The Int version code is turned into text. If the lookup fails, the initial "1" is
            // returned.
            versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
        } catch (ignored: NameNotFoundException) {
        }
        return versionCode
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // This avoids naming the maker twice, and the check is case-sensitive. For example,
        // manufacturer "Acme" with model "Acme X1" gives "Acme X1", and model "X1" gives "Acme
        // X1".
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    fun isAppAlive(context: Context, packageName: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processInfoArray: List<ActivityManager.RunningAppProcessInfo> = activityManager.runningAppProcesses
        val processInfoList: MutableList<ActivityManager.RunningAppProcessInfo> = ArrayList()
        for (processInfo in processInfoArray) {
            // Only exact process-name matches count. The result is true when at least one running
            // process has that name.
            if (processInfo.processName == packageName) {
                processInfoList.add(processInfo)
            }
        }
        return processInfoList.isNotEmpty()
    }

    fun copyText(context: Context, text: CharSequence) {
        val clipboard = context.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE)
        val clipboardManager: ClipboardManager?
        clipboardManager = if (clipboard is ClipboardManager) {
            clipboard
        } else {
            return
        }
        // The clip gets an empty label and holds the text as plain text.
        val clip = ClipData.newPlainText("", text)
        clipboardManager?.setPrimaryClip(clip)
    }

    fun showKeyborad(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // SHOW_IMPLICIT marks the request as not explicitly asked for by the user. If the service
        // is not an InputMethodManager, nothing happens.
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(view: View) {
        val imm =  view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // The view's window token picks the window whose keyboard is hidden. Flags 0 hide it
        // regardless of how it was shown.
        imm?.hideSoftInputFromWindow(view.windowToken,0)
    }

    fun setStatusBarColor(activity: Activity, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (activity.window != null) {
                val window = activity.window
                // `color` is a color resource id, resolved through ContextCompat, not a raw ARGB
                // value. statusBarColor exists only from Lollipop on, hence the version check.
                window.statusBarColor = ContextCompat.getColor(activity, color)
            }
        }
    }

    fun shareImage(context: Context, fileUri: Uri, chooserTitle: String = "") {
        val share = Intent(Intent.ACTION_SEND)
        share.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        share.putExtra(Intent.EXTRA_STREAM, fileUri)
        share.type = "image/*"
        // The system chooser lets the user pick the receiving app. With the default empty
        // chooserTitle it opens with an empty title.
        context.startActivity(Intent.createChooser(share, chooserTitle))
    }


    fun isDebug() : Boolean {
        var appDebuggable = false
        try {
            val appInfo = Toolbox.appContext.applicationInfo
            // The infix `and` binds tighter than `!=`, so this tests whether the debuggable bit is
            // set. Any exception leaves the result false.
            appDebuggable = 0 != appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        }
        catch (ex : Exception) {
        }
        return appDebuggable
    }


    fun getScreenWidthPixdls() : Int {
        // These are the current pixel dimensions from the app's resources, so width and height
        // swap when orientation changes.
        val displayMetrics = Toolbox.appContext.resources.displayMetrics
        return displayMetrics.widthPixels
    }

    fun getScreenHeifghtPixdls() : Int {
        val displayMetrics = Toolbox.appContext.resources.displayMetrics
        return displayMetrics.heightPixels
    }

    /**
     * True on Lollipop and later.
     */
    fun isMiniSDKVersion() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP



}
