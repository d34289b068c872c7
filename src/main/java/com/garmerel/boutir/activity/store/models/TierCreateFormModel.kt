/*
 * Form state for tier creation; init always appends the default Basic tier, even to a list passed
 * in, so a list that already holds it gets a duplicate.
 */
package com.garmerel.boutir.activity.store.models

data class TierCreateFormModel(
    val tierCreateModel: MutableList<TierModel> = mutableListOf(),
    var settingStatusType: TierSettingStatusType = TierSettingStatusType.begin
) {

    init {
        tierCreateModel.add(TierModel.defaultTier())
    }
}
