/*
 * Gson model for an order list response: the payload holds an optional base item and two order
 * arrays, and each order carries its id, amounts and state as strings plus a selection flag.
 */
package deng.com.operation.bean

import com.google.gson.annotations.SerializedName

/**
 * 订单
 */
data class OrderBean(
    val data: OrderData
) : BaseBean() {

    /**
     * Both arrays default to empty, so a missing key parses to an empty list.
     */
    data class OrderData(
        @SerializedName("base")
        val base: IndexBean.BaseItem? = null,
        @SerializedName("list")
        val list: List<OrderItem> = listOf(),
        @SerializedName("data")
        val data: List<OrderItem> = listOf()
    )

    data class OrderItem(
        @SerializedName("oid")
        var oid: String = "",
        @SerializedName("consignee")
        var consignee: String = "",
        @SerializedName("address")
        var address: String = "",
        @SerializedName("money")
        var money: String = "",
        @SerializedName("time")
        var time: String = "",
        @SerializedName("state")
        var state: String = "",
        @SerializedName("isSelect")
        var isSelect: Boolean = false
    )
}
