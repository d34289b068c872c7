/*
 * Lists four kinds of home page item, named by short lowercase constants.
 */
package com.garmerel.boutir.activity

enum class HomePageItemType {
    fbe, fbmessage, gmc, firework
}
