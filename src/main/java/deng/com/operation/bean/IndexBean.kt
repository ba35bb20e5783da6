package deng.com.operation.bean

import com.a.b.a.c_2

data class IndexBean(val data: IndexData) : BaseBean() {

    /**
     * Only base can be null; list and brands default to empty, so callers can iterate them without
     * a null check.
     */
    data class IndexData(
            @c_2(a = "base")
            var base: BaseItem? = null,
            @c_2(a = "list")
            var list: List<SaleItem> = emptyList(),
            @c_2(a = "brands")
            var brands: List<BandItem> = emptyList()
    )

    /**
     * amount, total and money are strings, so any arithmetic needs an explicit parse first.
     */
    data class BaseItem(
            @c_2(a = "amount")
            var amount: String = "",
            @c_2(a = "mid")
            var mid: String = "",
            @c_2(a = "nickname")
            var nickname: String = "",
            @c_2(a = "username")
            var username: String = "",
            @c_2(a = "type")
            var type: String = "",
            @c_2(a = "total")
            var total: String = "",
            @c_2(a = "money")
            var money: String = "",
            @c_2(a = "franchisees")
            var franchisees: String = "",
            @c_2(a = "dealer")
            var dealer: String = "",
            @c_2(a = "arealist")
            var arealist: List<List<String>> = emptyList()
    )

    /**
     * isSelect is a mutable var and part of equals and hashCode, so toggling it changes equality,
     * including inside hash-based collections.
     */
    data class SaleItem(
            @c_2(a = "mid")
            var mid: String = "",
            @c_2(a = "username")
            var username: String = "",
            @c_2(a = "nickname")
            var nickname: String = "",
            @c_2(a = "type")
            var type: String = "",
            @c_2(a = "amount")
            var amount: String = "",
            @c_2(a = "total")
            var total: String = "",
            @c_2(a = "isSelect")
            var isSelect: Boolean = false
    )

    data class BandItem(
            @c_2(a = "id")
            var id: String = "",
            @c_2(a = "name")
            var name: String = ""
    )

}
