/*
 * Two-step marker for the tier-setting flow; TierCreateFormModel starts each form at begin.
 */
package com.garmerel.boutir.activity.store.models

enum class TierSettingStatusType {
    begin, end,
}
