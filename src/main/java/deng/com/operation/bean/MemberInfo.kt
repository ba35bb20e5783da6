/*
 * Models a member profile response for Gson: MemberInfo extends BaseBean and wraps MemberData,
 * whose read-only string fields map to JSON keys and default to empty strings.
 */
package deng.com.operation.bean

import com.google.gson.annotations.SerializedName

data class MemberInfo(val data: MemberData) : BaseBean() {

    data class MemberData(
            @SerializedName("username")
            val username: String = "",
            @SerializedName("nickname")
            val nickname: String = "",
            @SerializedName("email")
            val email: String = "",
            @SerializedName("qqnumber")
            val qqnumber: String = ""
    )

}
