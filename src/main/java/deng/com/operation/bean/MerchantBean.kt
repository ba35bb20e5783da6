/*
 * Gson model for a merchant list reply: the data array becomes MerChantData entries, each holding
 * one merchant's account fields plus an isSelect flag.
 */
package deng.com.operation.bean

import com.google.gson.annotations.SerializedName

data class MerchantBean(
    val data: ArrayList<MerChantData>
): BaseBean() {

    data class MerChantData(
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
        @SerializedName("isSelect")
        var isSelect:Boolean = false
    )
}
