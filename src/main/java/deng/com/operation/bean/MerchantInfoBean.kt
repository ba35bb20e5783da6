/*
 * Gson model for a single-merchant detail reply: data holds one MerchantInfo with the list model's
 * account fields plus contact details and an address list.
 */
package deng.com.operation.bean

import com.google.gson.annotations.SerializedName

data class MerchantInfoBean(
    val data: MerchantInfo
): BaseBean() {
    /**
     * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson leaves keys
     * absent from the JSON as empty strings or an empty list.
     */
    data class MerchantInfo(
        @SerializedName("mid")
        var mid: String = "",
        @SerializedName("username")
        var username: String = "",
        @SerializedName("nickname")
        var nickname: String = "",
        @SerializedName("state")
        var state: String = "",
        @SerializedName("lastlogintime")
        var lastlogintime: String = "",
        @SerializedName("type")
        var type: String = "",
        @SerializedName("addresslist")
        var addresslist: List<String> = emptyList(),
        @SerializedName("linkman")
        var linkman: String = "",
        @SerializedName("phone")
        var phone: String = "",
        @SerializedName("address")
        var address: String = ""
    )
}
