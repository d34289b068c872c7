package com.garmerel.boutir.app

import com.garmerel.boutir.activity.people.models.CommonFilterModel

/**
 *  People 模块事件通知
 *
 */
class EventConstantForPeople {

    // people模块 列表页 filter条件 修改
    data class UpdateDataWithFilter(val filterModel: CommonFilterModel)

    // 某个people = customer 的 tier 发生变化
    data class onUpdateDataWithChangeTier(val isRefresh: Boolean)


    // 更新people的tab tier 数据
    data class UpdatePeopleTabDataWithModifyTier(val isRefresh: Boolean)
}
