/*
 * Tags which ad platform an onboarding page belongs to, with string identifiers.
 */
package com.garmerel.boutir.activity.facebook.Onboarding.Models

enum class AdonboardingType(val identifier: String) {
    facebook("facebook"),
    google("google")
}
