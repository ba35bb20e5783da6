/*
 * Tests LoginActivity from launch to login. Before each test Backend.start() runs; restore clears
 * the version and compel properties, and it is also called mid-test between launch scenarios. open
 * builds the launcher and waits until its loading view is gone, and submit taps login and waits
 * until the button and captcha image are enabled again. One test covers a good login, the stored
 * token and the remembered password. The other covers update offers, field checks, the password
 * toggle, the captcha after repeated failures, the log contents, and exiting with back.
 */
package deng.com.operation.login

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.bean.MemberInfo
import deng.com.operation.bean.UpdateBean
import deng.com.operation.constant.AppConfig
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.home.MainActivity
import deng.com.operation.ui.login.LoginActivity
import deng.com.operation.ui.update.UpdateActivity
import deng.com.operation.util.crypto.UserPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun start() { Backend.start() }

    @After fun restore() {
        System.clearProperty("backend.version")
        System.clearProperty("backend.compel")
    }

    /** Opens the launcher as the app does and waits for its update check. */
    private fun open(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The loading view is gone once the update check has answered.
        Backend.waitFor { login.findViewById<View>(R.id.loading).visibility == View.GONE }
        return login
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** Taps login and waits for the answer (the button is disabled while the request runs). */
    private fun LoginActivity.submit() {
        click(R.id.tv_login)
        // Both views are enabled again only when the request has finished, so the toasts read
        // afterwards belong to it.
        Backend.waitFor { findViewById<View>(R.id.tv_login).isEnabled && findViewById<View>(R.id.loginCaptcha).isEnabled }
    }

    private fun memberInfo(): MemberInfo {
        var info: MemberInfo? = null
        // Turns the callback into a return value; any failure throws an AssertionError from
        // onFailure.
        ApiClient.instance.fetchMemberInfo(object : ResultCallback<MemberInfo> {
            override fun onSuccess(data: MemberInfo) { info = data }
            override fun onFailure(error: Throwable) = throw AssertionError(error)
        })
        // Error answers arrive through onSuccess too, so the caller reads their code from the
        // returned bean.
        Backend.waitFor { info != null }
        return info!!
    }

    @Test
    fun goodPasswordOpensMainScreenStoresTokenAndRemembersPassword() {
        val login = open()
        // same version on offer: the form stays
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(login.isFinishing)

        login.type(R.id.et_user, "admin")
        login.type(R.id.et_pwd, "123456")
        // Selects remember-password before logging in, so the values are saved.
        login.click(R.id.rememberPwd)
        login.submit()
        assertTrue(login.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // the token came from the LAXVA header and the server knows it; another one it refuses
        val token = UserPrefs.getToken(app)
        assertEquals("admin", memberInfo().data.username)
        // The reversed string is a different token; its request is answered with code 2000003.
        UserPrefs.setToken(app, token.reversed())
        assertEquals(2000003, memberInfo().code)

        // remembered: stored transformed, prefilled next time
        assertNotEquals("123456", app.getSharedPreferences(AppConfig.name, 0).getString("pwd", ""))
        // A second launch fills both fields from storage and shows remember-password as selected.
        val again = open()
        assertEquals("admin", again.text(R.id.et_user))
        assertEquals("123456", again.text(R.id.et_pwd))
        assertTrue(again.findViewById<View>(R.id.rememberPwd).isSelected)
    }

    @Test
    fun loginRules() {
        // a newer version on offer opens UpdateActivity; its forced "next" closes login
        System.setProperty("backend.version", "1.5")
        // Compel "1" marks the offered update as forced.
        System.setProperty("backend.compel", "1")
        val outdated = open()
        val offer = shadowOf(app).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, offer.component!!.className)
        // The offered version travels to UpdateActivity as a parcelable extra.
        assertEquals("1.5", offer.getParcelableExtra<UpdateBean.ApkUpdate>(ParamKeys.data)!!.ver)
        val update = Robolectric.buildActivity(UpdateActivity::class.java, offer).setup().get()
        assertEquals("当前版本已停用，请及时更新。", update.text(R.id.tv_update_content))
        update.click(R.id.tv_update_next)
        // Tapping next on a forced update sets RESULT_OK on UpdateActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(update).resultCode)
        // That result, delivered to the launcher that started it, finishes the launcher.
        shadowOf(outdated).receiveResult(offer, Activity.RESULT_OK, Intent())
        assertTrue(outdated.isFinishing)
        // Clears both properties so the next launch sees a different offer.
        restore()
        // a three-part version is compared part by part
        System.setProperty("backend.version", "1.0.1")
        open()
        // The offer "1.0.1" also leads to UpdateActivity.
        assertEquals(UpdateActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        restore()

        val login = open()
        // empty fields
        login.click(R.id.tv_login)
        // Empty-field checks show a toast without sending a request, so the test reads it right
        // after the click.
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast())
        login.type(R.id.et_user, "operator")
        login.click(R.id.tv_login)
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())
        // show/hide password, clear the account
        val pwd = login.findViewById<EditText>(R.id.et_pwd)
        login.click(R.id.showPwd)
        // The first tap drops the password mask; the second puts it back.
        assertFalse(pwd.transformationMethod is PasswordTransformationMethod)
        login.click(R.id.showPwd)
        assertTrue(pwd.transformationMethod is PasswordTransformationMethod)
        login.click(R.id.clearInput)
        assertEquals("", login.text(R.id.et_user))

        // wrong password: the server's message; from the third failure in a row the captcha row and its image
        login.type(R.id.et_user, "operator")
        login.type(R.id.et_pwd, "000000")
        val captchaRow = login.findViewById<View>(R.id.ll_input_captcha)
        // The first two failures keep the captcha row hidden; the third shows it.
        repeat(2) {
            login.submit()
            assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, captchaRow.visibility)
        }
        login.submit()
        assertEquals(View.VISIBLE, captchaRow.visibility)
        val image = login.findViewById<ImageView>(R.id.loginCaptcha)
        val first = (image.drawable as BitmapDrawable).bitmap
        login.click(R.id.tv_change)
        // The change button is enabled again once the new image has loaded; the image must be a
        // different bitmap object.
        Backend.waitFor { login.findViewById<View>(R.id.tv_change).isEnabled }
        assertNotSame(first, (image.drawable as BitmapDrawable).bitmap)

        // the captcha is asked for and checked
        login.type(R.id.et_pwd, "654321")
        login.click(R.id.tv_login)
        // An empty captcha is refused locally with a prompt, before any request.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        login.type(R.id.et_captcha, "0000")
        // A wrong captcha keeps the login screen open.
        login.submit()
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        // The correct captcha is read from the object returned by Backend.start().
        login.type(R.id.et_captcha, Backend.start().lastCaptcha())
        login.submit()
        assertTrue(login.isFinishing)
        // no request body reaches the log, so neither do the password and the captcha
        assertTrue(ShadowLog.getLogsForTag("OkHttp").none { "\"password\"" in it.msg || "\"captcha\"" in it.msg })
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // back twice exits
        val exiting = open()
        exiting.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(exiting.isFinishing)
        exiting.onBackPressed()
        // The second back press finishes the launcher.
        assertTrue(exiting.isFinishing)
    }
}
