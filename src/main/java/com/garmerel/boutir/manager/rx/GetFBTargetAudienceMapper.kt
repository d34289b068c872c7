/*
 * Parses the audience-setting reply into a SettingAudienceResponse and then, before returning it,
 * calls onUpdateParentName on every element of nine of its lists. The error half of the pair is
 * carried through unchanged, and the list pass is skipped when nothing was parsed.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAudienceResponse
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.DataRepository.SingleResponse
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object GetFBTargetAudienceMapper :
    Function<Pair<JsonObject?, BTThrowable?>, SingleResponse<SettingAudienceResponse>> {
    override fun apply(t: Pair<JsonObject?, BTThrowable?>): SingleResponse<SettingAudienceResponse> {
        return t.run {
            // The key literal picks the source: an empty key parses the whole body, and any other
            // key parses the member stored under it.
            val result = if ("".isEmpty()) {
                first?.let {
                    // the shared repository is accessed before each parse
                    DataRepository.shared
                    Gson().fromJson(it.asJsonObject, SettingAudienceResponse::class.java)
                }
            } else {
                first?.get("")?.let {
                    DataRepository.shared
                    Gson().fromJson(it.asJsonObject, SettingAudienceResponse::class.java)
                }
            }

            // The result is wrapped before the list pass, so the pass works on the same object the
            // caller will receive.
            val setResult = SingleResponse(
                result,
                second,
            )
            setResult.result?.let { parent ->
                parent.behaviors = parent.behaviors.map {it.apply {
                    onUpdateParentName()
                }}.toMutableList()
                parent.customAudiences = parent.customAudiences.map {it.apply {
                    onUpdateParentName()
                }}.toMutableList()
                parent.familyStatuses = parent.familyStatuses.map {it.apply {
                    onUpdateParentName()
                }}.toMutableList()
                parent.incomes = parent.incomes.map {it.apply {
                    onUpdateParentName()
                }}.toMutableList()
                parent.industries = parent.industries.map {it.apply {
                    onUpdateParentName()
                }}.toMutableList()
                parent.interests = parent.interests.map {it.apply {
                    onUpdateParentName()
                }}.toMutableList()
                parent.lifeEvents = parent.lifeEvents.map {it.apply {
                    onUpdateParentName()
                }}.toMutableList()
                parent.productAudiences = parent.productAudiences.map {it.apply {
                    onUpdateParentName()
                }}.toMutableList()
                parent.customAudiencesEx = parent.customAudiencesEx.map {it.apply {
                    onUpdateParentName()
                }}.toMutableList()
            }
            // The SingleResponse built above is returned, now holding the updated lists.
            setResult
        }
    }
}
