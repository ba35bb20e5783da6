/*
 * Edit screen for one profile field (QQ number, nickname or email) or for the login password,
 * chosen by the ParamKeys.type extra. A captcha image is fetched when the screen opens, and again
 * on a tap of the image or tv_change. Saving checks the inputs and fills the params map for the
 * chosen field, with passwords RSA-encrypted by TextUtil. It then sends params together with the
 * typed captcha to ApiClient.updateMember. On code 0 it posts a ParamKeys code on RxBus for
 * UserInfoActivity and finishes; on a failure it stays open for another try.
 */
package deng.com.operation.ui.me.user

import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.InputType
import android.util.Base64
import android.view.View
import com.threshold.rxbus2.RxBus
import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.bean.VerifyBean
import deng.com.operation.constant.PageNames
import deng.com.operation.constant.ParamKeys
import deng.com.operation.util.crypto.TextUtil
import kotlinx.android.synthetic.main.activity_user_info_set.*
import org.json.JSONObject

class UserInfoSetActivity : BaseActivity(), View.OnClickListener {

    /**
     * Holds the captcha text typed by the user, read from et_captcha at submit time.
     */
    private var captcha = ""
    private var fieldValue = ""
    /**
     * Set once in initView. It decides the title, the hint, which params keys are filled and which
     * RxBus code is posted.
     */
    private var fieldType = ""
    /**
     * The map lives as long as the screen. Because fieldType never changes, a retry overwrites the
     * same keys with new values.
     */
    private val params = HashMap<String,String>()

    override fun getLayoutId() = R.layout.activity_user_info_set

    override fun initView() {
        // Both extras are required. UserInfoActivity passes a PageNames type and the row's current
        // text, which is "" for the password.
        fieldType = intent.getStringExtra(ParamKeys.type)
        fieldValue = intent.getStringExtra(ParamKeys.value)

        changeNormal.setText(fieldValue)
        if(fieldType == PageNames.qq){
            titleText.text = "QQ号码"
            changeNormal.hint = "请输入QQ号码"
        }else if(fieldType == PageNames.contact){
            titleText.text = "联系人"
            changeNormal.hint = "请输入联系人"
        }else if(fieldType == PageNames.email){
            titleText.text = "电子邮箱"
            changeNormal.hint = "请输入电子邮箱"
        }else if(fieldType == PageNames.pwd){
            // In password mode changeNormal holds the original password and is masked.
            // ll_change_pwd shows the new and confirm inputs.
            loading.setIndicatorColor(Color.WHITE)
            ll_change_pwd.visibility =View.VISIBLE
            changeNormal.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            titleText.text = "修改登录密码"
            changeNormal.hint = "请输入原始密码"
        }

        // Every field type, password included, needs a captcha, so one is always fetched on open.
        loadCaptcha()
    }

    private fun loadCaptcha(){
        loading.visibility = View.VISIBLE
        // Both refresh triggers are disabled while a fetch is in flight so taps cannot start
        // overlapping requests. Each callback enables them again.
        tv_change.isEnabled = false
        set_captcha.isEnabled = false

        ApiClient.instance.fetchCaptchaImage(PageNames.updatePage, object :ResultCallback<VerifyBean>{
            override fun onSuccess(t: VerifyBean) {
                tv_change.isEnabled = true
                set_captcha.isEnabled = true
                loading.visibility = View.GONE
                if(t.code==0){
                    // t.data is a Base64 image. If the bytes are not a decodable image,
                    // decodeByteArray returns null and the captcha view is left empty.
                    val decode = Base64.decode(t.data, Base64.DEFAULT)
                    val bitmap = BitmapFactory.decodeByteArray(decode,0, decode.size)

                    set_captcha.setImageBitmap(bitmap)
                }else{
                    showToast(t.message!!)
                }
            }

            override fun onFailure(e: Throwable) {
                tv_change.isEnabled = true
                set_captcha.isEnabled = true
                loading.visibility = View.GONE
                showToast("网络不给力!")
            }
        })
    }

    override fun initData() {
        tv_save.setOnClickListener(this)
        set_captcha.setOnClickListener(this)
        tv_change.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id){
            //修改
            R.id.tv_save ->{

                submitChange()
            }
            R.id.set_captcha ,R.id.tv_change ->{
                loadCaptcha()
            }
        }
    }

    private fun submitChange(){
        var value = changeNormal.text.toString().trim()
        // The value is trimmed first, so input made only of spaces counts as empty.
        if(value==""){
            showToast("请输入修改")
            return
        }

        // Each profile type maps to one server key. The password maps to two: oldpassword and
        // password.
        if(fieldType == PageNames.qq){
            params["qqnumber"] = value
        }else if(fieldType == PageNames.contact){
            params["nickname"] = value
        }else if(fieldType == PageNames.email){
            params["email"] = value
        }else if(fieldType == PageNames.pwd){
            val newPwd = changePwd.text.toString().trim()
            val confirmPwd = changeConfirm.text.toString().trim()
            if(newPwd==""){
                showToast("请输入新密码")
                return
            }
            if(confirmPwd==""){
                showToast("请再次输入新密码")
                return
            }
            // Both values are compared after trimming, so "abc " and "abc" count as the same.
            if(confirmPwd!=newPwd){
                showToast("两次密码不一致")
                return
            }

            // Old and new passwords enter params only as TextUtil.encryptRsa output. The value
            // variable is overwritten with the ciphertext.
            value = TextUtil.encryptRsa(this,value)
            params["oldpassword"] = value

            val pwd = TextUtil.encryptRsa(this,newPwd)
            params["password"] = pwd
        }
        // The spinner goes on before the captcha check, which is why the empty-captcha branch has
        // to hide it again.
        loading.visibility = View.VISIBLE
        // Field checks run before the captcha check, so a missing value is reported first. params
        // may already be filled when this check returns early.
        captcha = et_captcha.text.toString().trim()
        if(captcha == ""){
            loading.visibility = View.GONE
            showToast("请输入验证码")
            return
        }
        // Save stays disabled until either callback runs, which blocks a duplicate submit.
        tv_save.isEnabled = false
        ApiClient.instance.updateMember(captcha,params,object : ResultCallback<String>{
            override fun onSuccess(t: String) {
                tv_save.isEnabled = true
                loading.visibility = View.GONE
                // The reply arrives as a raw string. JSONObject throws if it is not a JSON object,
                // and optInt and optString give 0 and "" when a key is missing.
                val json = JSONObject(t)
                val code = json.optInt("code")
                val message = json.optString("message")
                if(code==0){
                    if(fieldType == PageNames.pwd){
                        showToast("修改成功，请重新登录")
                        // After a password change, passwordChanged makes UserInfoActivity open login and
                        // finish. Other fields pass memberInfoChanged, which makes it reload.
                        RxBus.getInstance().post(ParamKeys.passwordChanged)
                    }else{
                        RxBus.getInstance().post(ParamKeys.memberInfoChanged)
                        showToast("操作成功")
                    }
                    // The screen finishes only on success. On a server error it stays open with
                    // the same captcha image.
                    finish()
                }else{
                    showToast(message)
                }
            }

            override fun onFailure(e: Throwable) {
                tv_save.isEnabled = true
                loading.visibility = View.GONE
                showToast("网络不给力!")
            }
        })
    }
}
