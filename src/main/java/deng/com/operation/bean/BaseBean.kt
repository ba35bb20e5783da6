package deng.com.operation.bean

import com.a.b.a.c_2

open class BaseBean {
    var page: PageBean? = null//有的接口返回有分页
    /**
     * -1 marks a code that was never filled in.
     */
    var code: Int = -1//返回码
    var message: String = ""//返回信息

    data class PageBean(
        @c_2(a = "current") var current: Int = 0,//当前页数
        @c_2(a = "count") var count: Int = 0,//页数
        @c_2(a = "size") var size: Int = 0,//大小
        @c_2(a = "total") var total: String = ""//总数
    )
}
