package deng.com.operation.bean

import com.a.b.a.c_2

data class MemberInfo(val data: MemberData) : BaseBean() {

    /**
     * Fields are val, unlike the IndexBean items, so a changed value needs copy().
     */
    data class MemberData(
            @c_2(a = "username")
            val username: String = "",
            @c_2(a = "nickname")
            val nickname: String = "",
            @c_2(a = "email")
            val email: String = "",
            @c_2(a = "qqnumber")
            val qqnumber: String = ""
    )

}
