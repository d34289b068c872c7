/*
 * Mutable holder whose group fields, member count included, are all nullable strings, plus a
 * selection flag that starts false.
 */
package com.garmerel.boutir.model

/**
 * Facebook API group 模型
 */
class FbGroup {
    var fbgroupid: String? = null
    var privacy: String? = null
    var publishtime: String? = null
    var name: String? = null
    var numMember: String? = null

    var isSelect = false
}
