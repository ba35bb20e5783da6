package deng.com.operation.bean

import com.a.b.a.c_2

data class SecondClerkBean(val data: SecondClerkData) : BaseBean() {

    /**
     * An absent list defaults to empty, so callers need no null check.
     */
    data class SecondClerkData(@c_2(a = "data") val data: List<ClerkBean.ClerkData> = emptyList())

}
