/*
 * Profile screen that shows the member's username, nickname, email and QQ number, loaded with
 * ApiClient.fetchMemberInfo. Each editable row opens UserInfoSetActivity through
 * Navigator.startUserInfoSet, passing a PageNames type and the row's current text. The screen
 * stays subscribed to RxBus while it lives. After an edit it reloads the profile, and after a
 * password change it sends the user to login. A server code of 2000003 also sends the user to
 * login.
 */
package deng.com.operation.ui.me.user

import android.view.View
import com.threshold.rxbus2.annotation.RxSubscribe
import com.threshold.rxbus2.RxBus
import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.bean.MemberInfo
import deng.com.operation.constant.PageNames
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.Navigator
import kotlinx.android.synthetic.main.activity_user_info.*

class UserInfoActivity : BaseActivity(), View.OnClickListener {

    override fun getLayoutId() = R.layout.activity_user_info

    // RxBus register(this) here is paired with unregister(this) in onDestroy, so each registration of
    // this screen is undone when it is destroyed.
    override fun initView() {
        titleText.text = "个人资料"
        RxBus.getInstance().register(this)
        // Only this first load shows the spinner. Reloads triggered by receiveChange run without
        // it, though both callbacks still set it to GONE.
        loading.visibility = View.VISIBLE
        loadMemberInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.getInstance().unregister(this)
    }

    private fun loadMemberInfo(){
        ApiClient.instance.fetchMemberInfo(object : ResultCallback<MemberInfo>{
            override fun onSuccess(t: MemberInfo) {
                loading.visibility = View.GONE
                when (t.code) {
                    // Code 0 fills the rows. Code 2000003 opens login without finishing this
                    // screen. Any other code shows the server message, which the !! requires to be
                    // non-null.
                    0 ->fillMemberData(t.data)
                //重新登陆
                    2000003 -> Navigator.startLogin(this@UserInfoActivity)
                    else ->showToast(t.message!!)
                }
            }

            override fun onFailure(e: Throwable) {
                loading.visibility = View.GONE
                showToast("网络不给力!")
            }

        })
    }

    // The rows' rightText set here is read back by onClick to prefill the edit screen, so the rows
    // show and pass the last loaded values.
    private fun fillMemberData(data: MemberInfo.MemberData){

        loginAccount.rightText = data.username
        setContact.rightText = data.nickname
        setEmail.rightText = data.email
        setQQ.rightText = data.qqnumber

    }

    override fun initData() {
        setContact.setOnClickListener(this)
        setEmail.setOnClickListener(this)
        setQQ.setOnClickListener(this)
        setPwd.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id){
            R.id.setContact ->Navigator.startUserInfoSet(this, PageNames.contact,setContact.rightText)
            R.id.setEmail ->Navigator.startUserInfoSet(this, PageNames.email,setEmail.rightText)
            R.id.setQQ ->Navigator.startUserInfoSet(this, PageNames.qq,setQQ.rightText)
            // The password row passes an empty value, so the edit screen's first box starts blank
            // and is used for the old password.
            R.id.setPwd ->Navigator.startUserInfoSet(this,PageNames.pwd,"")
        }
    }

    // Reacts to ParamKeys.memberInfoChanged and ParamKeys.passwordChanged, the two values UserInfoSetActivity
    // posts through RxBus after a successful change.
    @RxSubscribe
    private fun receiveChange(code:Int){
        if(code == ParamKeys.memberInfoChanged){
            // Fetches the profile again, so the row changed on the edit screen shows the server's
            // new value.
            loadMemberInfo()
        }else if(code == ParamKeys.passwordChanged){
            //重新登陆
            Navigator.startLogin(this)
            // Finishing removes this profile page from the back stack, so returning from login
            // does not land on it.
            finish()
        }
    }
}
