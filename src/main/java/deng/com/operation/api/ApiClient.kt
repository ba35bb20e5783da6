/*
 * Wraps every backend request the app makes. Each public method builds a JSON body with body(),
 * passes the matching service call's Observable to request(), and the result reaches the caller's
 * ResultCallback. Because body() reads the token from UserPrefs at call time, a login that stores
 * a new token changes every later request. Because request() delivers on the main thread, a
 * callback runs only when the main looper turns. Methods that take a path or url pass it to the
 * service next to the body, so one service method serves several list, detail and export
 * endpoints.
 */
package deng.com.operation.api

import com.google.gson.Gson
import deng.com.operation.base.MyApplication
import deng.com.operation.bean.ClerkBean
import deng.com.operation.bean.Export
import deng.com.operation.bean.ExportBean
import deng.com.operation.bean.IndexBean
import deng.com.operation.bean.MemberInfo
import deng.com.operation.bean.MerchantBean
import deng.com.operation.bean.MerchantInfoBean
import deng.com.operation.bean.OrderBean
import deng.com.operation.bean.OrderInfo
import deng.com.operation.bean.ScreenBean
import deng.com.operation.bean.SecondClerkBean
import deng.com.operation.bean.UpdateBean
import deng.com.operation.bean.VerifyBean
import deng.com.operation.util.crypto.UserPrefs
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException

/**
 * The app's requests: each one posts a flat JSON body carrying the token, runs on the io thread
 * and reports to its callback on the main thread (onFailure for transport errors).
 */
class ApiClient private constructor() {

    companion object {
        /**
         * Created lazily on first access; by lazy synchronizes by default, so concurrent first
         * callers still share one instance.
         */
        val instance: ApiClient by lazy { ApiClient() }
    }

    /**
     * The service is looked up again for every request rather than kept in a field.
     */
    private fun api() = RetrofitUtil.instance.createService()

    /**
     * The page name is sent as "scene"; the export steps pass "excel" before asking for an export.
     */
    fun fetchCaptchaImage(page: String, callback: ResultCallback<VerifyBean>) =
            request(api().verify(body("scene" to page)), callback)

    fun requestVerifyCode(username: String, page: String, callback: ResultCallback<String>) =
            request(api().fetchCaptcha(body("username" to username, "scene" to page)), callback)

    /**
     * The password and captcha are sent exactly as given; Backend.login passes a password already
     * encrypted by TextUtil.encryptRsa and an empty captcha.
     */
    fun login(username: String, password: String, captcha: String, callback: ResultCallback<String>) =
            request(api().login(body("username" to username, "password" to password, "captcha" to captcha)), callback)

    fun checkUpdate(callback: ResultCallback<UpdateBean>) = request(api().checkUpdate(body()), callback)

    fun fetchIndex(page: Int, callback: ResultCallback<IndexBean>) = request(api().fetchIndex(body("page" to page)), callback)

    /**
     * url picks the endpoint, and the body carries page, keyword and the screen's filters.
     */
    fun searchIndex(url: String, page: Int, keyword: String, filters: Map<String, String>, callback: ResultCallback<IndexBean>) =
            request(api().postIndexUrl(body("page" to page, "keyword" to keyword, extra = filters), url), callback)

    fun fetchScreen(type: String, callback: ResultCallback<ScreenBean>) = request(api().fetchScreen(body("type" to type)), callback)

    fun fetchMemberInfo(callback: ResultCallback<MemberInfo>) = request(api().fetchMemberInfo(body()), callback)

    fun updateMember(captcha: String, params: Map<String, String>, callback: ResultCallback<String>) =
            request(api().updateMember(body("captcha" to captcha, extra = params)), callback)

    /**
     * pageType is sent as "pagetype"; the filters are merged after the fixed fields.
     */
    fun fetchConsumers(page: Int, pageType: String, keyword: String, filters: Map<String, String>, callback: ResultCallback<MerchantBean>) =
            request(api().fetchConsumerList(body("page" to page, "pagetype" to pageType, "keyword" to keyword, extra = filters)), callback)

    fun searchMerchants(page: Int, keyword: String, filters: Map<String, String>, callback: ResultCallback<MerchantBean>) =
            request(api().fetchMerchantList(body("page" to page, "keyword" to keyword, extra = filters)), callback)

    /**
     * pageType may be null, and then the body carries only the token and mid.
     */
    fun fetchMerchantInfo(path: String, mid: String, pageType: String?, callback: ResultCallback<MerchantInfoBean>) =
            request(api().postMerchantInfoUrl(path, body("mid" to mid, "pagetype" to pageType)), callback)

    fun fetchClerks(page: Int, keyword: String, filters: Map<String, String>, callback: ResultCallback<ClerkBean>) =
            request(api().fetchClerkList(body("page" to page, "keyword" to keyword, extra = filters)), callback)

    fun fetchSecondClerks(mid: String, pageType: String, page: Int, keyword: String, filters: Map<String, String>, callback: ResultCallback<SecondClerkBean>) =
            request(api().fetchSecondClerkList(body("mid" to mid, "pagetype" to pageType, "page" to page, "keyword" to keyword, extra = filters)), callback)

    /**
     * path picks which order list is asked for; mid and page travel in the body.
     */
    fun searchOrders(path: String, mid: String, page: Int, keyword: String, filters: Map<String, String>, callback: ResultCallback<OrderBean>) =
            request(api().postOrderUrl(path, body("mid" to mid, "page" to page, "keyword" to keyword, extra = filters)), callback)

    fun fetchOrderInfo(path: String, orderId: String, callback: ResultCallback<OrderInfo>) =
            request(api().postOrderInfoUrl(path, body("orderid" to orderId)), callback)

    /**
     * The three export calls share postExportUrl and differ only in the body: this one sends the
     * list's filters, exportOrders sends the selected ids, and exportWithPageType adds pagetype to
     * the ids. The export steps pass "" as mid.
     */
    fun exportWithFilters(params: Map<String, String>, mid: String, path: String, captcha: String, callback: ResultCallback<Export>) =
            request(api().postExportUrl(path, body("mid" to mid, "captcha" to captcha, extra = params)), callback)

    /**
     * ids may be null, and then no "ids" field is sent.
     */
    fun exportOrders(mid: String, path: String, captcha: String, ids: String?, callback: ResultCallback<Export>) =
            request(api().postExportUrl(path, body("mid" to mid, "captcha" to captcha, "ids" to ids)), callback)

    fun exportWithPageType(mid: String, path: String, captcha: String, ids: String?, pageType: String, callback: ResultCallback<Export>) =
            request(api().postExportUrl(path, body("mid" to mid, "captcha" to captcha, "ids" to ids, "pagetype" to pageType)), callback)

    /**
     * Both of these calls send the export type and file name under "type" and "filename"; only the
     * service method differs.
     */
    fun fetchExportState(type: String, fileName: String, callback: ResultCallback<String>) =
            request(api().fetchExportState(body("type" to type, "filename" to fileName)), callback)

    fun requestExportFile(type: String, excelName: String, callback: ResultCallback<String>) =
            request(api().exportOutput(body("type" to type, "filename" to excelName)), callback)

    /**
     * The keyword is sent as "keyword"; the queryParams are merged on top of page, type and
     * keyword.
     */
    fun fetchExports(page: Int, type: String, keywords: String, queryParams: Map<String, String>, callback: ResultCallback<ExportBean>) =
            request(api().fetchExportList(body("page" to page, "type" to type, "keyword" to keywords, extra = queryParams)), callback)

    /**
     * downloadFile is a plain Call: it is executed on the io thread, and the body (read fully,
     * since the method is not @Streaming) reaches the callback on the main thread. An HTTP error
     * has no body and ends in onFailure.
     */
    fun downloadExcel(url: String, callback: ResultCallback<ResponseBody>) =
            request(Observable.fromCallable { api().downloadFile(url).execute().let { it.body() ?: throw HttpException(it) } }, callback)

    /**
     * The token always goes first; the screen's filters are merged in at the top level. Null
     * values are left out of the JSON.
     */
    private fun body(vararg fields: Pair<String, Any?>, extra: Map<String, String> = emptyMap()): RequestBody =
            RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    Gson().toJson(mapOf("token" to UserPrefs.getToken(MyApplication.requireAppContext()), *fields) + extra))

    /**
     * The Disposable that subscribe returns is dropped, so a request cannot be cancelled and runs
     * to its end even after the screen that started it has gone. An exception thrown inside
     * onSuccess goes to the RxJava error handler, not to onFailure.
     */
    private fun <T> request(observable: Observable<T>, callback: ResultCallback<T>) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, callback::onFailure)
    }
}
