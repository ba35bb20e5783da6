/*
 * Settings screen with two actions, logout and an update check. Logout opens the login screen
 * through Navigator and closes settings. The update check asks ApiClient.checkUpdate for the
 * latest apk. When that version is newer than the installed one, it starts UpdateActivity for a
 * result, and onActivityResult handles what comes back. Any other outcome shows a toast, except
 * network failure, which only hides the spinner.
 */
package deng.com.operation.ui.me.user

import android.app.Activity
import android.content.Intent
import android.view.View
import com.threshold.rxbus2.RxBus
import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.base.MyApplication
import deng.com.operation.bean.UpdateBean
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.Navigator
import deng.com.operation.ui.update.UpdateActivity
import deng.com.operation.util.crypto.TextUtil
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : BaseActivity(), View.OnClickListener {
    override fun getLayoutId() = R.layout.activity_setting

    override fun initView() {
        titleText.text = "设 置"
    }

    override fun initData() {
        tv_logout.setOnClickListener(this)
        updateLineMenu.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.updateLineMenu ->checkUpdate()
            //退出登陆
            R.id.tv_logout ->{
                // Logout here is only navigation: it starts login and finishes this screen, with
                // no server call in this method.
                Navigator.startLogin(this)
                finish()
            }
        }
    }

    private fun checkUpdate(){
        // The spinner is shown before the request, and each callback hides it again.
        loading.visibility = View.VISIBLE
        ApiClient.instance.checkUpdate(object : ResultCallback<UpdateBean>{
            override fun onSuccess(t: UpdateBean) {
                loading.visibility = View.GONE
                // Code 0 is success. Any other code shows the server's message, which is expected
                // to be non-null because of the !!.
                if(t.code==0){
                    // On success data.apk must be present, since the !! below throws if it is
                    // null.
                    val apk = t.data.apk

                    // Version names are compared part by part as numbers: "1.9" against "1.10"
                    // opens UpdateActivity.
                    if(TextUtil.isNewerVersion(MyApplication.getVersionName(), apk!!.ver)){
                        loading.visibility = View.GONE
                        val intent = Intent(this@SettingActivity, UpdateActivity::class.java)
                        intent.putExtra(ParamKeys.data,apk)
                        // The request code used here is the one onActivityResult matches, so only
                        // this launch can trigger the logout broadcast.
                        startActivityForResult(intent, ParamKeys.updateRequestCode)
                    }else{
                        showToast("已是最新版本")
                    }
                }else{
                    showToast(t.message!!)
                }
            }

            // Unlike the other screens, a failed update check hides the spinner silently and shows
            // no toast.
            override fun onFailure(e: Throwable) {
                loading.visibility = View.GONE
            }
        })
    }

    // Only a RESULT_OK from the update screen, matched by ParamKeys.updateRequestCode, passes
    // ParamKeys.logout on and closes settings.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(ParamKeys.updateRequestCode == requestCode && resultCode == Activity.RESULT_OK){
            RxBus.getInstance().post(ParamKeys.logout)
            finish()
        }
    }
}
