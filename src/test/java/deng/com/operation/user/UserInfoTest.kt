/*
 * Robolectric tests of the Me tab, the user info screen and the field edit screen: what they show,
 * which screen each row starts, an expired token leading to login, the edit form's prompts,
 * captcha renewal and rejection, and saving a contact or a password. Screens are built through
 * open, which records each controller in built for destroyScreens. When a click starts a screen,
 * started waits for its intent and consumes it, and tests that go on pass that intent to open so
 * the screen is built with the extras the app sent. The edit screen counts as ready only once
 * tv_change is enabled, which edit and the tests wait for.
 */
package deng.com.operation.user

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.constant.PageNames
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.home.MainActivity
import deng.com.operation.ui.home.MeFragment
import deng.com.operation.ui.login.LoginActivity
import deng.com.operation.ui.me.consumer.ConsumerActivity
import deng.com.operation.ui.me.dealer.DealerIndexActivity
import deng.com.operation.ui.me.distributor.DistributorActivity
import deng.com.operation.ui.me.user.SettingActivity
import deng.com.operation.ui.me.user.UserInfoActivity
import deng.com.operation.ui.me.user.UserInfoSetActivity
import deng.com.operation.util.crypto.UserPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** J19 Me tab, J20 user info, J21 edit screen. The RxBus is one per JVM: every screen built here is destroyed after. */
@RunWith(RobolectricTestRunner::class)
class UserInfoTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept in build order; the password test reads the first entry as the main screen from meTab.
     */
    private val built = ArrayList<ActivityController<*>>()

    @After
    fun destroyScreens() = built.forEach { it.destroy() }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
            Robolectric.buildActivity(cls, intent).setup().also { built += it }.get()

    /** Waits for the screen the app starts next and checks which one it is. */
    private fun started(cls: Class<*>): Intent {
        // peek waits without consuming; the following call then takes the intent off the queue, so
        // each started screen is checked once.
        Backend.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }
    }

    private fun meTab(): View {
        // Each call builds a new MainActivity, so a test may hold several; the Me tab's view is
        // found by fragment type rather than by position.
        val main = open(MainActivity::class.java)
        main.findViewById<View>(R.id.tabMe).performClick()
        return main.supportFragmentManager.fragments.first { it is MeFragment }.view!!
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    /**
     * A row of user info is a view whose value sits in its rightTextView.
     */
    private fun row(a: Activity, id: Int) = text(a.findViewById<View>(id), R.id.rightTextView)
    private fun fill(a: Activity, vararg values: Pair<Int, String>) = values.forEach { (id, v) -> a.findViewById<EditText>(id).setText(v) }

    private fun edit(type: String): UserInfoSetActivity {
        Backend.login()
        val intent = Intent(app, UserInfoSetActivity::class.java).putExtra(ParamKeys.type, type).putExtra(ParamKeys.value, "")
        // The value extra is empty, and the screen is awaited until tv_change is enabled, the same
        // state the captcha test waits for after asking for a new one.
        return open(UserInfoSetActivity::class.java, intent).also { Backend.waitFor { it.findViewById<View>(R.id.tv_change).isEnabled } }
    }

    @Test
    fun meTabShowsTheMemberAndItsRowsOpenTheirScreens() {
        Backend.login()
        val me = meTab()
        Backend.waitFor { text(me, R.id.usePhone) == "admin" }
        assertEquals("运营中心管理员", text(me, R.id.nickName))
        mapOf(R.id.dealerMenu to DealerIndexActivity::class.java, R.id.distributorMenu to DistributorActivity::class.java,
                R.id.consumerMenu to ConsumerActivity::class.java, R.id.ll_user_set to SettingActivity::class.java,
                R.id.rightText to UserInfoActivity::class.java).forEach { (id, cls) ->
            me.findViewById<View>(id).performClick()
            // Each row starts its screen; started consumes the intent so the next row is checked
            // alone.
            started(cls)
        }
        val toasts = ShadowToast.shownToastCount()
        me.findViewById<View>(R.id.withdrawMenu).performClick()
        // Withdraw shows one toast and starts nothing.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun anExpiredTokenOpensLoginFromTheMeTabAndFromUserInfo() {
        Backend.start()
        // With only the value expired as token, the Me tab's request opens login.
        UserPrefs.setToken(app, "expired")
        meTab()
        started(LoginActivity::class.java)
        // Set again because the redirect empties the token, as the last assertion shows.
        UserPrefs.setToken(app, "expired")
        open(UserInfoActivity::class.java)
        started(LoginActivity::class.java)
        assertEquals("", UserPrefs.getToken(app))
    }

    @Test
    fun userInfoShowsTheMemberAndOpensTheEditScreenWithTheCurrentValue() {
        Backend.login()
        val info = open(UserInfoActivity::class.java)
        Backend.waitFor { row(info, R.id.loginAccount) == "admin" }
        mapOf(R.id.setContact to (PageNames.contact to "运营中心管理员"), R.id.setEmail to (PageNames.email to "admin@example.com"),
                R.id.setQQ to (PageNames.qq to "10001"), R.id.setPwd to (PageNames.pwd to "")).forEach { (id, expected) ->
            if (id != R.id.setPwd) assertEquals(expected.second, row(info, id))
            info.findViewById<View>(id).performClick()
            val intent = started(UserInfoSetActivity::class.java)
            assertEquals(expected, intent.getStringExtra(ParamKeys.type) to intent.getStringExtra(ParamKeys.value))
        }
    }

    @Test
    fun aSavedContactIsSentWithTheCaptchaAndTheMeTabAndUserInfoReload() {
        Backend.login("operator", "654321")
        val me = meTab()
        me.findViewById<View>(R.id.rightText).performClick()
        // The intent rightText started is reused, so user info is built as the app would start it.
        val info = open(UserInfoActivity::class.java, started(UserInfoActivity::class.java))
        // Both screens must first show the operator's current contact before it is changed.
        Backend.waitFor { row(info, R.id.setContact) == "华东运营专员" && text(me, R.id.nickName) == "华东运营专员" }
        info.findViewById<View>(R.id.setContact).performClick()
        val set = open(UserInfoSetActivity::class.java, started(UserInfoSetActivity::class.java))
        Backend.waitFor { set.findViewById<ImageView>(R.id.set_captcha).drawable != null }
        val field = set.findViewById<EditText>(R.id.changeNormal)
        assertEquals(listOf("联系人", "请输入联系人", "华东运营专员"), listOf(text(set, R.id.titleText), field.hint, field.text.toString()))
        // lastCaptcha gives the code the backend issued to this screen, so the save is accepted.
        fill(set, R.id.changeNormal to "华东运营主管", R.id.et_captcha to Backend.start().lastCaptcha())
        set.findViewById<View>(R.id.tv_save).performClick()
        Backend.waitFor { set.isFinishing }
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast())
        // After saving, both the Me tab and user info, still open, reload and show the new
        // contact.
        Backend.waitFor { row(info, R.id.setContact) == "华东运营主管" && text(me, R.id.nickName) == "华东运营主管" }
        assertFalse(info.isFinishing)
    }

    @Test
    fun eachFieldHasItsTitleAndHintAndThePasswordHasThreeHiddenFields() {
        for ((type, title, hint) in listOf(Triple(PageNames.qq, "QQ号码", "请输入QQ号码"),
                Triple(PageNames.email, "电子邮箱", "请输入电子邮箱"), Triple(PageNames.pwd, "修改登录密码", "请输入原始密码"))) {
            val set = edit(type)
            val field = set.findViewById<EditText>(R.id.changeNormal)
            assertEquals(title to hint, text(set, R.id.titleText) to field.hint.toString())
            // Only the password type shows the extra pair of fields and sets the password
            // variation bit; Kotlin's infix and binds before !=, so the mask is applied first.
            assertEquals(type == PageNames.pwd, set.findViewById<View>(R.id.ll_change_pwd).isShown)
            assertEquals(type == PageNames.pwd, field.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0)
        }
    }

    @Test
    fun theEditScreenPromptsAndSendsNothingUntilTheFormIsComplete() {
        val set = edit(PageNames.pwd)
        // Cases in the order the checks run: blank original password, missing new, missing
        // confirmation, mismatch, blank captcha; whitespace counts as empty.
        for ((values, prompt) in listOf(listOf("  ", "", "", "x") to "请输入修改", listOf("654321", "", "", "x") to "请输入新密码",
                listOf("654321", "a1", "", "x") to "请再次输入新密码", listOf("654321", "a1", "a2", "x") to "两次密码不一致",
                listOf("654321", "a1", "a1", " ") to "请输入验证码")) {
            // zip pairs the four fields with the case's values; every field is refilled each
            // round, so no earlier case carries into the next.
            fill(set, *listOf(R.id.changeNormal, R.id.changePwd, R.id.changeConfirm, R.id.et_captcha).zip(values).toTypedArray())
            set.findViewById<View>(R.id.tv_save).performClick()
            assertEquals(prompt, ShadowToast.getTextOfLatestToast())
            // a request would disable save until its answer
            assertTrue(set.findViewById<View>(R.id.tv_save).isEnabled)
            assertEquals(View.GONE, set.findViewById<View>(R.id.loading).visibility)
        }
    }

    @Test
    fun changeIssuesANewCaptchaAndTheServerRejectsTheOldOneKeepingTheScreen() {
        val set = edit(PageNames.qq)
        // The captcha issued on opening, kept to send after it has been replaced.
        val first = Backend.start().lastCaptcha()
        set.findViewById<View>(R.id.tv_change).performClick()
        Backend.waitFor { set.findViewById<View>(R.id.tv_change).isEnabled }
        assertNotEquals(first, Backend.start().lastCaptcha())
        // admin's own QQ, so nothing changes should the server take it
        fill(set, R.id.changeNormal to "10001", R.id.et_captcha to first)
        set.findViewById<View>(R.id.tv_save).performClick()
        // Save is enabled again once the server has answered, which is when the toast can be read.
        Backend.waitFor { set.findViewById<View>(R.id.tv_save).isEnabled }
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(set.isFinishing)
    }

    @Test
    fun aPasswordChangeSendsBothPasswordsEncryptedAndOpensLoginOnce() {
        Backend.login("operator", "654321")
        meTab()
        val info = open(UserInfoActivity::class.java)
        info.findViewById<View>(R.id.setPwd).performClick()
        val set = open(UserInfoSetActivity::class.java, started(UserInfoSetActivity::class.java))
        Backend.waitFor { set.findViewById<View>(R.id.tv_change).isEnabled }
        // the same password again: the server checks the old one and takes the new one, other tests keep theirs
        fill(set, R.id.changeNormal to "654321", R.id.changePwd to "654321", R.id.changeConfirm to "654321",
                R.id.et_captcha to Backend.start().lastCaptcha())
        set.findViewById<View>(R.id.tv_save).performClick()
        Backend.waitFor { set.isFinishing }
        assertEquals("修改成功，请重新登录", ShadowToast.getTextOfLatestToast())
        started(LoginActivity::class.java)
        // the password event closes user info, its login's logout event closes the main screen
        assertTrue(info.isFinishing && built.first().get().isFinishing)
        // The password change also clears the stored token.
        assertEquals("", UserPrefs.getToken(app))
        // Twenty idles about 25 ms apart give late events time to start a second login screen;
        // none may appear.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
