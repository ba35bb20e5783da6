/*
 * Runs the login screen: it starts an app update check, restores saved credentials into the
 * fields, then sends all button clicks to one handler. A login attempt checks the inputs, encrypts
 * the password with TextUtil.encryptRsa and sends it through ApiClient. The JSON result code picks
 * the outcome: 0 saves the user, saves the password only if remember is on, and opens the main
 * screen; the captcha code shows the captcha row and loads an image through loadCode. Every
 * network callback hides the loading indicator and turns its buttons back on.
 */
package deng.com.operation.ui.login

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.view.View

import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.bean.UpdateBean
import deng.com.operation.base.BaseActivity
import deng.com.operation.base.MyApplication
import deng.com.operation.constant.ParamKeys
import deng.com.operation.constant.PageNames
import deng.com.operation.ui.date.Navigator
import deng.com.operation.ui.update.UpdateActivity
import deng.com.operation.util.crypto.TextUtil
import deng.com.operation.util.crypto.UserPrefs

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONObject

class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Starting at 0 means
     * the first press always shows the toast.
     */
    private var lastBackPressTime = 0L

    override fun getLayoutId(): Int = R.layout.activity_login

    /**
     * The toggle in onClick compares inputType only against visiblePasswordInputType. Any other
     * value, including the layout's initial one, counts as hidden and is switched to visible.
     */
    private val hiddenPasswordInputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    private val visiblePasswordInputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

    /**
     * Matches the UserPrefs flag and rememberPwd's selected state. The login success callback
     * reads it to decide whether to keep the password.
     */
    private var remember: Boolean = false
    /**
     * False until the server asks for a captcha. Nothing resets it, so once it is true, an empty
     * captcha blocks every later login in this activity.
     */
    private var captchaRequired = false

    private var code = ""

    /**
     * checkUpdate is started before the saved user and password are copied into the fields, so the
     * update screen may open over a filled form.
     */
    override fun initView() {
        loading.setIndicatorColor(Color.WHITE)
        checkUpdate()
        hideTitle()

        remember = UserPrefs.isRemember(this)
        rememberPwd.isSelected = remember
        et_user.setText(UserPrefs.getUser(this))
        et_pwd.setText(UserPrefs.getPwd(this))
    }

    /**
     * On code 0, compares the installed version name with the server's apk ver. If the server's is
     * newer, starts UpdateActivity for a result and passes it the apk data. Any other code shows
     * the server message. A failure only hides the indicator, so login stays usable.
     */
    private fun checkUpdate() {
        loading.visibility = View.VISIBLE
        ApiClient.instance.checkUpdate(object : ResultCallback<UpdateBean> {
            override fun onSuccess(updateBean: UpdateBean) {
                loading.visibility = View.GONE
                if (updateBean.code == 0) {
                    var isHaveUpdate = false
                    val apk = updateBean.data.apk
                    val ver = apk?.ver
                    val appVersion = MyApplication.getVersionName()
                    if (ver != null) {
                        isHaveUpdate = TextUtil.isNewerVersion(appVersion, ver)
                        if (isHaveUpdate) {
                            val intent = Intent(this@LoginActivity, UpdateActivity::class.java)
                            intent.putExtra(ParamKeys.data, updateBean.data.apk)
                            startActivityForResult(intent, ParamKeys.updateRequestCode)
                        }
                    }
                } else {
                    showToast(updateBean.message)
                }
            }

            override fun onFailure(error: Throwable) {
                loading.visibility = View.GONE
            }
        })
    }

    /**
     * This activity is the single click listener for every control. The watcher shows the clear
     * button whenever the user field has text and hides it when the field is empty.
     */
    override fun initData() {
        showPwd.setOnClickListener(this);
        tv_login.setOnClickListener(this)
        loginCaptcha.setOnClickListener(this)
        tv_change.setOnClickListener(this)
        clearInput.setOnClickListener(this)
        rememberPwd.setOnClickListener(this)
        et_user.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                if (editable!!.length > 0) {
                    clearInput.visibility = View.VISIBLE
                } else {
                    clearInput.visibility = View.INVISIBLE
                }
            }
        })
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.clearInput -> {
                et_user.setText("")
                clearInput.visibility = View.GONE
            }
            R.id.rememberPwd -> {
                // The flag is saved at once, but the stored password only changes on the next
                // successful login.
                remember = !remember
                rememberPwd.isSelected = remember
                UserPrefs.setRemember(this, remember)
            }
            // Tapping the captcha image or the change label both fetch a new image.
            R.id.loginCaptcha, R.id.tv_change -> loadCode()
            R.id.tv_login -> login()
            R.id.showPwd -> if (et_pwd.inputType == visiblePasswordInputType) {
                et_pwd.inputType = hiddenPasswordInputType
                showPwd.isSelected = false
            } else {
                et_pwd.inputType = visiblePasswordInputType
                showPwd.isSelected = true
            }
        }
    }

    /**
     * Checks run in order: captcha if required, then account, then password. Only the first
     * missing value shows a toast, and no request is sent.
     */
    private fun login() {
        val name = et_user.text.toString()
        val pwd = et_pwd.text.toString()
        code = et_captcha.text.toString()
        val encryptedPwd = TextUtil.encryptRsa(this,pwd)
        if(captchaRequired && code == ""){
            showToast("请输入验证码")
        }else if (name == "") {
            showToast("请输入账号")
        } else if (pwd == "") {
            showToast("请输入密码")
        } else {
            loading.visibility = View.VISIBLE
            // Disabling the button blocks repeat submits until either callback turns it back on.
            tv_login.isEnabled = false
            ApiClient.instance.login(name, encryptedPwd, code, object : ResultCallback<String> {
                override fun onSuccess(s: String) {
                    tv_login.isEnabled = true
                    loading.visibility = View.GONE
                    val jsonObject = JSONObject(s)
                    val code = jsonObject.optInt("code")
                    val msg = jsonObject.optString("message")
                    when (code) {
                        0 -> {
                            // With remember off, an empty string replaces any saved password, so
                            // the next initView shows an empty password field. The user name is
                            // saved either way.
                            if (remember) {
                                UserPrefs.setPwd(this@LoginActivity, pwd)
                            } else {
                                UserPrefs.setPwd(this@LoginActivity, "")
                            }
                            UserPrefs.setUser(this@LoginActivity, name)
                            Navigator.startMain(this@LoginActivity)
                            // Finishing here means pressing back on the main screen does not
                            // return to login.
                            finish()
                        }
                        // Captcha required: show the captcha input and load an image
                        2000004 -> {
                            ll_input_captcha.visibility = View.VISIBLE
                            tv_change.visibility = View.VISIBLE
                            loadCode()
                            // The captcha row stays visible and the flag stays set, so later
                            // attempts must include a captcha.
                            captchaRequired = true
                            showToast(msg)
                        }
                        else -> showToast(msg)
                    }
                }
                override fun onFailure(error: Throwable) {
                    tv_login.isEnabled = true
                    loading.visibility = View.GONE
                    showToast("网络不给力!")
                }
            })
        }
    }

    /**
     * Closes login only when UpdateActivity returns RESULT_OK. Any other result leaves the login
     * screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (ParamKeys.updateRequestCode == requestCode) {
            if (resultCode == RESULT_OK) {
                finish()
            }
        }
    }

    /**
     * Sends the current user name and the login page name. Both captcha triggers stay disabled
     * until a callback runs, which stops requests from overlapping.
     */
    private fun loadCode() {
        val name = et_user.text.toString()
        loading.visibility = View.VISIBLE
        tv_change.isEnabled = false
        loginCaptcha.isEnabled = false
        ApiClient.instance.requestVerifyCode(name, PageNames.loginPage, object : ResultCallback<String> {
            override fun onSuccess(result: String) {
                loading.visibility = View.GONE
                tv_change.isEnabled = true
                loginCaptcha.isEnabled = true
                val jsonObject = JSONObject(result)
                val code = jsonObject.optInt("code")
                val msg = jsonObject.optString("message")
                val data = jsonObject.optString("data")
                when (code) {
                    0 -> {
                        // The data field holds the image as Base64. It is decoded to bytes and
                        // then to a bitmap shown in loginCaptcha.
                        val bytes = Base64.decode(data, Base64.DEFAULT)
                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        loginCaptcha.setImageBitmap(bitmap)
                    }
                    else -> showToast(msg)
                }
            }

            override fun onFailure(error: Throwable) {
                loading.visibility = View.GONE
                tv_change.isEnabled = true
                loginCaptcha.isEnabled = true
                showToast("网络不给力!")
            }
        })
    }

    /**
     * Needs two presses within 1500 ms to leave. For example, a press at 10000 ms shows the toast,
     * and a press at 11200 ms (1200 ms later) exits. A press at 11600 ms (1600 ms later) would
     * show the toast again and reset the time.
     */
    override fun onBackPressed() {
        if (System.currentTimeMillis() - lastBackPressTime > 1500) {
            showToast("再按一次退出")
            lastBackPressTime = System.currentTimeMillis()
        } else {
            super.onBackPressed()
        }
    }
}
