/*
 * Groups immutable data classes nested in one outer class, each holding the payload of one
 * order-related event: a reply, an order, refresh flags or filter criteria, with value equality
 * and copy from being data classes.
 */
package com.garmerel.boutir.app

import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.activity.store.models.ShippingType
import com.garmerel.boutir.model.ReplyModel
import java.util.ArrayList

/**
 * 订单相关事件通知类
 *
 */
class EventConstantForOrder {

    /**
     * 评论 添加回复 更新
     *
     */
    data class OrderReviewAddReplyUpdate(
        val replyModel: ReplyModel
    )


    /**
     * Holds a single OrderModel, so two instances are equal exactly when their orders are equal.
     */
    data class OnUpdateSearchOrderList(val order: OrderModel)

    /**
     * 刷新订单列表
     *
     */
    data class OnRefreshOrderList(val isRefresh: Boolean)


    /**
     * 刷新订单详情
     *
     */
    data class onRefreshOrderDetail(val isRefresh: Boolean)

    /**
     * 更新订单筛选条件之后, 相关的页面可以刷新列表数据
     *
     */
    data class OnLoadDataWithFilter(
        val filterStatus: String,
        val filterPaymentMethod: String,
        val filterShippingMethod: ShippingType,
        val filterProductID: ArrayList<String>
    )
}
