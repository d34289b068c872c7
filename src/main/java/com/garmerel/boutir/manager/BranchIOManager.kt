/*
 * Wraps the Branch SDK. initialization creates the auto instance, sessionBuilder or sessionReInit
 * starts a session, and the shared listener reads the referring parameters. initialization must
 * run before onTrackingUser because branch is lateinit, and reading it earlier throws. The sale
 * code is kept in memory, while the full parameters are saved in preferences as JSON text.
 * removeAllBranchParams clears both. trackingBranchEvent logs named events with optional custom
 * properties and a content item.
 */
package com.garmerel.boutir.manager

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.garmerel.boutir.utils.AppUtils

import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.branch.referral.util.BranchEvent

import java.util.HashMap

import org.json.JSONObject

class BranchIOManager {

    companion object {
        var shared = BranchIOManager()
    }

    /**
     * Preference key under which the whole referring-parameters JSON is saved, not just the sale
     * code.
     */
    private val BSaleCodeKey = "BSaleCodeKey"
    /**
     * Link parameter whose value becomes saleCode.
     */
    private val saleCodeKey = "boutir_c"
    private lateinit var branch: Branch
    var saleCode = ""
        private set

    fun initialization(appContext: Context) {
        Branch.enableLogging()
        branch = Branch.getAutoInstance(appContext)
    }

    fun sessionBuilder(activity: AppCompatActivity, intent: Intent) {
        Branch.sessionBuilder(activity).withCallback(branchReferralInitListener).withData(intent.data).init()
    }

    fun sessionReInit(activity: AppCompatActivity) {
        Branch.sessionBuilder(activity).withCallback(branchReferralInitListener).reInit()
    }

    /**
     * Both new and re-initialized sessions use this listener, and error is ignored. saleCode
     * changes only when the parameters contain saleCodeKey, so a later session without it keeps
     * the previous code.
     */
    private val branchReferralInitListener = object : Branch.BranchReferralInitListener {
        override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
            if (referringParams != null) {
                if (referringParams.has(saleCodeKey)) {
                    PreferencesManager.shared.saveDefaultData(BSaleCodeKey, referringParams.toString())
                    saleCode = referringParams.getString(saleCodeKey)
                }
                val info = "Branch get params -> $referringParams"
                // The parameters are logged only in debug builds.
                if (AppUtils.shared.isDebug()) {
                    Log.i(BranchIOManager::class.java.simpleName, info)
                }
            }
        }
    }

    fun onTrackingUser(userId: String?) {
        // Null or empty ids are skipped, so no identity is set for them.
        if (userId != null && userId.isNotEmpty()) {
            branch.setIdentity(userId)
        }
    }

    fun removeAllBranchParams() {
        PreferencesManager.shared.deleteData(BSaleCodeKey)
        saleCode = ""
    }

    fun readAllBranchParams() : String {
        // Returns the saved JSON text of all the parameters, not the sale code alone.
        return PreferencesManager.shared.readStringData(BSaleCodeKey)
    }

    fun trackingBranchEvent(event: String, params: HashMap<String, String>? = null, buo: BranchUniversalObject? = null, context: Context) {
        // Empty or null params add no properties, and a null buo adds no content item.
        var branchEvent = BranchEvent(event)
        if (params != null && params.isNotEmpty()) {
            for (item in params) {
                branchEvent.addCustomDataProperty(item.key, item.value)
            }
        }
        buo?.let {
            branchEvent.addContentItems(it)
        }
        branchEvent.logEvent(context)
    }

}
