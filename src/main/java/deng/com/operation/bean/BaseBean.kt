/*
 * Shared status fields for response beans that Gson fills from JSON: a result code, a message and
 * an optional paging block.
 */
package deng.com.operation.bean

import com.google.gson.annotations.SerializedName

open class BaseBean {
    var page: PageBean? = null//有的接口返回有分页
    var code: Int = -1//返回码
    var message: String = ""//返回信息

    data class PageBean(
        @SerializedName("current") var current: Int = 0,//当前页数
        @SerializedName("count") var count: Int = 0,//页数
        @SerializedName("size") var size: Int = 0,//大小
        @SerializedName("total") var total: String = ""//总数
    )
}
