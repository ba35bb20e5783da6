/*
 * Holds key strings for passing values between screens, plus two integer change flags and a
 * request code.
 */
package deng.com.operation.constant

object ParamKeys {
    val screen = "Screen"
    val logout = "Logout"
    val forceUpdate = "ForceUpdate"
    /**
     * The values 1 and 2 differ, so the two kinds of change never compare equal.
     */
    val passwordChanged = 1
    val memberInfoChanged = 2
    val band = "Band"
    val type = "Type"
    val value = "Value"
    val isExport = "IsExport"
    val url = "Url"
    val fileName = "FileName"
    val history = "History"
    val mid = "Mid"
    val data = "data"
    val index = "Index"
    val orderId = "OrderId"
    val pageType = "pageType"
    val updateRequestCode = 101
}
