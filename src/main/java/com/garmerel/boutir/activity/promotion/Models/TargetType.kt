/*
 * Lists the kinds of campaign audience, each carrying a lowercase string identifier equal to its
 * name.
 */
package com.garmerel.boutir.activity.promotion.Models

enum class TargetType(val identifier: String) {
    all("all"),
    tier("tier"),
    individual("individual"),
    customers("customers")
}
