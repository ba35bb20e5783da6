package deng.com.operation.constant

object ParamKeys {
    val screen = "Screen"
    val logout = "Logout"
    val forceUpdate = "ForceUpdate"
    val codeOne = 1
    val codeTwo = 2
    val band = "Band"
    val type = "Type"
    val value = "Value"
    val isExport = "IsExport"
    val url = "Url"
    val fileName = "FileName"
    val history = "History"
    val mid = "Mid"
    /**
     * Unlike most keys, this is lowercase; keys are case-sensitive, so keep the exact spelling.
     */
    val data = "data"
    val index = "Index"
    val orderId = "OrderId"
    val pageType = "pageType"
    val resultCode = 101
}
