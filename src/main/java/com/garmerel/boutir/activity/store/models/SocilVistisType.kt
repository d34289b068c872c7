package com.garmerel.boutir.activity.store.models

/**
 * Visit sources, whose identifier strings exactly equal the constant names.
 */
enum class SocilVistisType(val identifier: String) {
    facebook("facebook"),
    instagram("instagram"),
    google("google"),
    direct("direct"),
    others("others")
}
