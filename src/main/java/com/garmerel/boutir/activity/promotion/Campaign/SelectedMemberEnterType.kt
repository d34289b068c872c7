/*
 * Lists the places where member selection can be entered from, each paired with a string
 * identifier.
 */
package com.garmerel.boutir.activity.promotion.Campaign

enum class SelectedMemberEnterType(val identifier: String) {
    createCampaign("createCampaign"), //創建活動
    campaignDetail("campaignDetail"),
    peopleTab("peopleTab")
}
