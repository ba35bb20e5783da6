/*
 * Collects string tags: lower-case page names first, then capitalised contact-kind tags, then
 * lower-case values such as all, sales, none and eshop.
 */
package deng.com.operation.constant

object PageNames {
    val loginPage = "login"
    val updatePage = "update"
    val indexPage = "index"
    val reportListPage = "report_list"
    val merchantPage = "merchant"
    val clerkListPage = "clerk_list"
    val reportOrderPage = "report_order"
    val clerkOrderPage = "clerk_order"
    val clerkInfoPage = "clerk_info"
    val consumerPage = "consumer"
    val outputPage = "output"
    val excelPage = "excel"
    private const val listSuffix = "List"
    /**
     * Capitalised tags, unlike the page names above.
     */
    val qq = "QQ"
    val email = "Email"
    val pwd = "Pwd"
    val contact = "Contact"
    val all = "all"
    val sales = "sales"
    val none = "none"
    val eshop = "eshop"
}
