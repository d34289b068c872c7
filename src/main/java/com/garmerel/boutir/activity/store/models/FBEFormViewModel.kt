/*
 * Wraps an FBEInfoModel and derives setup states from its token, version string and expiry flag,
 * plus one flag read from the shared AdManager.
 */
package com.garmerel.boutir.activity.store.models

import com.garmerel.boutir.manager.AdManager
import java.io.Serializable

data class FBEFormViewModel(
    var fbeInfoModel: FBEInfoModel = FBEInfoModel()
): Serializable {

    /**
     * For a non-empty token, exactly one of this and getHasBeenSet is true, depending on whether
     * the version equals "2".
     */
    fun getNeedUpgrade(): Boolean {
        return this.fbeInfoModel.fbeToken.length > 0 && this.fbeInfoModel.fbeVersion != "2"
    }

    /**
     * Unlike isDisconnectFB, this ignores whether a token is set.
     */
    fun isError(): Boolean {
        return this.fbeInfoModel.fbeTokenExpired
    }

    fun getHasBeenSet(): Boolean {
        return this.fbeInfoModel.fbeToken.length > 0 && this.fbeInfoModel.fbeVersion == "2"
    }

    fun isNeverSet(): Boolean {
        return this.fbeInfoModel.fbeToken.length == 0
    }

    fun isDisconnectFB(): Boolean {
        return this.fbeInfoModel.fbeToken.length > 0 && this.fbeInfoModel.fbeTokenExpired
    }

    fun getHasBeenSetAdAC(): Boolean {
        return AdManager.shared.isCreateFBAd
    }
}
