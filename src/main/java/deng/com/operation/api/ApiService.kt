/*
 * Declares the backend's HTTP endpoints as a Retrofit interface. Each call takes a prebuilt
 * RequestBody, and every method except the file download returns an RxJava Observable that
 * performs the request when it is subscribed to. Fixed paths are resolved against the base URL set
 * where the service is built, while the methods with an @Url argument let the caller choose the
 * address at call time. Methods declared to emit String rely on the plain-text converter
 * registered for String, so the caller receives the raw response text and parses it itself.
 */
package deng.com.operation.api

import io.reactivex.Observable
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
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {

    //获取验证码
    @POST("common/captcha")
    fun fetchCaptcha(@Body body: RequestBody): Observable<String>

    //CG验证码
    @POST("verify")
    fun verify(@Body body: RequestBody): Observable<VerifyBean>

    //登录接口
    @POST("common/login")
    fun login(@Body body: RequestBody): Observable<String>

    //自定义统计
    @POST
    fun postIndexUrl(@Body body: RequestBody, @Url customUrl: String): Observable<IndexBean>

    //获取统计信息
    @POST("index")
    fun fetchIndex(@Body body: RequestBody): Observable<IndexBean>

    //获取导出列表url
    @POST
    fun postExportUrl(@Url customUrl: String, @Body body: RequestBody): Observable<Export>

    //获取导出列表
    @POST("output/list")
    fun fetchExportList(@Body body: RequestBody): Observable<ExportBean>

    //获取导出状态
    @POST("output/state")
    fun fetchExportState(@Body body: RequestBody): Observable<String>

    //触发生成导出列表
    @POST("output/output")
    fun exportOutput(@Body body: RequestBody): Observable<String>

    //获取订单列表url
    @POST
    fun postOrderUrl(@Url customUrl: String, @Body body: RequestBody): Observable<OrderBean>

    //获取筛选列表
    @POST("screen")
    fun fetchScreen(@Body body: RequestBody): Observable<ScreenBean>

    //获取登录用户信息
    @POST("member/info")
    fun fetchMemberInfo(@Body body: RequestBody): Observable<MemberInfo>

    //获取商户管理列表url
    @POST
    fun postMerchantInfoUrl(@Url customUrl: String, @Body body: RequestBody): Observable<MerchantInfoBean>

    //获取商户管理列表
    @POST("merchant/list")
    fun fetchMerchantList(@Body body: RequestBody): Observable<MerchantBean>

    //获取消费者列表
    @POST("consumer/list")
    fun fetchConsumerList(@Body body: RequestBody): Observable<MerchantBean>

    //获取订单详情url
    @POST
    fun postOrderInfoUrl(@Url customUrl: String, @Body body: RequestBody): Observable<OrderInfo>

    //修改成员信息
    @POST("member/update")
    fun updateMember(@Body body: RequestBody): Observable<String>

    //获取员工列表
    @POST("clerk/list")
    fun fetchClerkList(@Body body: RequestBody): Observable<ClerkBean>

    //获取二级员工列表
    @POST("clerk/clerklist")
    fun fetchSecondClerkList(@Body body: RequestBody): Observable<SecondClerkBean>

    //检查更新
    @POST("common/update")
    fun checkUpdate(@Body body: RequestBody): Observable<UpdateBean>

    //下载文件
    @GET
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>
}
