/*
 * Lists six subscription-tab tracking keys, with their lowercase constant names kept as written.
 */
package com.garmerel.boutir.manager

enum class TrackingKeyType {
    // Subscription
    tab_subscription_myplan,
    tab_subscription_upgrade,
    tab_subscription_pay,
    tab_subscription_paid,
    tab_subscription_failed,
    tab_subscription_cancel
}
