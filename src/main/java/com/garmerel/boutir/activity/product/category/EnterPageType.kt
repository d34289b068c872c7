/*
 * Lists named entry points, each carrying its own name as a string identifier.
 */
package com.garmerel.boutir.activity.product.category

enum class EnterPageType(val identifier: String) {
    productList("productList"),
    subCateCell("subCateCell"),
    assignOtherCate("assignOtherCate"),
    filter("filter"),
    createAd("createAd"),
    performanceEditAd("performanceEditAd")
}
