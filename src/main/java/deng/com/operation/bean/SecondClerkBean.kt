/*
 * Wraps a Gson-parsed payload whose inner data field holds ClerkBean.ClerkData entries.
 */
package deng.com.operation.bean

import com.google.gson.annotations.SerializedName

data class SecondClerkBean(val data: SecondClerkData) : BaseBean() {

    data class SecondClerkData(@SerializedName("data") val data: List<ClerkBean.ClerkData> = emptyList())

}
