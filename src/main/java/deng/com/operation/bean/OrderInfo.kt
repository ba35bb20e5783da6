/*
 * Gson model for one order's detail: the payload pairs an optional header of totals and recipient
 * data with a list of goods lines.
 */
package deng.com.operation.bean

import com.google.gson.annotations.SerializedName

/**
 * 订单详情
 */
data class OrderInfo(val data: OrderData) : BaseBean() {

	/**
	 * base stays null when its key is absent, while list falls back to an empty list.
	 */
	data class OrderData(
		@SerializedName("base")
		val base: OrderBase? = null,
		@SerializedName("list")
        val list: List<GoodsItem> = listOf()
	)

	data class OrderBase(
        @SerializedName("oid")
        val oid: String = "",
        @SerializedName("money")
        val money: String = "",
        @SerializedName("time")
        val time: String = "",
        @SerializedName("consignee")
        val consignee: String = "",
        @SerializedName("phone")
        val phone: String = "",
        @SerializedName("state")
        val state: String = "",
        @SerializedName("address")
        val address: String = ""
    )

    /**
     * Quantity and price arrive as strings, so arithmetic needs parsing first; the fields are var
     * and can change after parsing.
     */
    data class GoodsItem(
        @SerializedName("name")
        var name: String = "",
        @SerializedName("sku")
        var sku: String = "",
        @SerializedName("type")
        var type: String = "",
        @SerializedName("num")
        var num: String = "",
        @SerializedName("price")
        var price: String = "",
        @SerializedName("act")
        var act: String = ""
    )
}
