/*
 * Wraps one selectable audience entry for list display and search, and keeps its source model
 * untyped in originItemModel. getChildItems gets that model's children back by casting it to the
 * class that matches the given SettingAudiencesType. A mismatched model or an unlisted audience
 * type gives an empty list rather than an error. The class is Serializable, and Java serialization
 * of an instance fails at runtime unless the object in originItemModel is serializable too.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import java.io.Serializable

data class AudienceItemModel(
    var isSelected: Boolean = false,
    var isLeaf: Boolean = false,
    var itemId: String = "", // 保存 item 唯一標幟,for 搜尋
    var itemName: String = "", // 保存 item 顯示名稱,for 搜尋 + list 顯示
    var originItemModel: Any // 保存 item 原始 model
) : Serializable {
    // 獲取對應的 child
    fun getChildItems(audienceType: SettingAudiencesType): List<Any> {
        // Each call builds a new list, so callers can change the result without touching the
        // model's own children.
        val childItems: MutableList<Any> = mutableListOf()

        when (audienceType) {
            SettingAudiencesType.behaviors -> {
                (originItemModel as? BehaviorsModel)?.let {
                    childItems.addAll(it.children)
                }
            }

            SettingAudiencesType.familyStatuses -> {
                (originItemModel as? FamilyStatusesModel)?.let {
                    childItems.addAll(it.children)
                }
            }

            SettingAudiencesType.income -> {
                (originItemModel as? IncomeModel)?.let {
                    childItems.addAll(it.children)
                }
            }

            SettingAudiencesType.industries -> {
                (originItemModel as? IndustriesModel)?.let {
                    childItems.addAll(it.children)
                }
            }

            SettingAudiencesType.interests -> {
                (originItemModel as? InterestsModel)?.let {
                    childItems.addAll(it.children)
                }
            }

            SettingAudiencesType.lifeEvents -> {
                (originItemModel as? LifeEventsModel)?.let {
                    childItems.addAll(it.children)
                }
            }

            SettingAudiencesType.productAudiences -> {
                (originItemModel as? ProductAudiencesModel)?.let {
                    childItems.addAll(it.children)
                }
            }

            SettingAudiencesType.customAudiences -> {
                (originItemModel as? CustomAudiencesModel)?.let {
                    childItems.addAll(it.children)
                }
            }

            // Excluded audiences expect CustomAudiencesExModel rather than CustomAudiencesModel,
            // so a CustomAudiencesModel passed in here gives no children.
            SettingAudiencesType.excludedCustomAudiences -> {
                (originItemModel as? CustomAudiencesExModel)?.let {
                    childItems.addAll(it.children)
                }
            }

            else -> {
            }
        }

        // This is empty when the cast fails, for example when a BehaviorsModel is asked for with
        // SettingAudiencesType.income.
        return childItems
    }
}
