/*
 * Header row model of one of four SectionHeaderType kinds; when an option is given, init replaces
 * any passed titleResource with option.getTitle(), so offer ends with 0.
 */
package com.garmerel.boutir.activity.promotion.Models

data class OfferRequirementHeaderModel(
    val type: SectionHeaderType,
    val option: OfferRequirementFormOption? = null,
    var titleResource: Int = 0,
    val isSelected: Boolean = false
) {
    init {
        // A given option always supplies its own title
        if (option != null) {
            titleResource = option.getTitle()
        }
    }

    enum class SectionHeaderType {
        none,
        label,
        radio,
        toggle
    }
}
