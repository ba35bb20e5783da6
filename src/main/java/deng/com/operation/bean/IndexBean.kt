/*
 * Models a JSON response read with Gson: IndexBean extends BaseBean and carries IndexData, which
 * groups an optional BaseItem summary, a list of SaleItem rows and a list of BandItem entries,
 * each property bound to its JSON key by @SerializedName.
 */
package deng.com.operation.bean

import com.google.gson.annotations.SerializedName

data class IndexBean(val data: IndexData) : BaseBean() {

    /**
     * Every property has a default, so constructing this without arguments gives a null base and
     * empty lists rather than missing values.
     */
    data class IndexData(
            @SerializedName("base")
            var base: BaseItem? = null,
            @SerializedName("list")
            var list: List<SaleItem> = emptyList(),
            @SerializedName("brands")
            var brands: List<BandItem> = emptyList()
    )

    /**
     * Amount, total and money are strings, so callers must parse them before doing arithmetic;
     * arealist is a list of string lists.
     */
    data class BaseItem(
            @SerializedName("amount")
            var amount: String = "",
            @SerializedName("mid")
            var mid: String = "",
            @SerializedName("nickname")
            var nickname: String = "",
            @SerializedName("username")
            var username: String = "",
            @SerializedName("type")
            var type: String = "",
            @SerializedName("total")
            var total: String = "",
            @SerializedName("money")
            var money: String = "",
            @SerializedName("franchisees")
            var franchisees: String = "",
            @SerializedName("dealer")
            var dealer: String = "",
            @SerializedName("arealist")
            var arealist: List<List<String>> = emptyList()
    )

    /**
     * isSelect is mutable and defaults to false, so a row can hold selection state after parsing.
     */
    data class SaleItem(
            @SerializedName("mid")
            var mid: String = "",
            @SerializedName("username")
            var username: String = "",
            @SerializedName("nickname")
            var nickname: String = "",
            @SerializedName("type")
            var type: String = "",
            @SerializedName("amount")
            var amount: String = "",
            @SerializedName("total")
            var total: String = "",
            @SerializedName("isSelect")
            var isSelect: Boolean = false
    )

    data class BandItem(
            @SerializedName("id")
            var id: String = "",
            @SerializedName("name")
            var name: String = ""
    )

}
