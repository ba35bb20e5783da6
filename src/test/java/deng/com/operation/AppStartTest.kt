/*
 * Checks that the app starts under Robolectric: MyApplication's setup has run and published the
 * app context, the launcher entry is LoginActivity, and that screen opens with the user, password
 * and login views shown and the captcha row hidden.
 */
package deng.com.operation

import android.view.View
import deng.com.operation.base.MyApplication
import deng.com.operation.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun hostStartsTheAppAndTheLauncherShowsTheLoginForm() {
        // Sets the base URL property before any screen is built, so requests go to the local
        // server.
        Backend.start()
        val app = RuntimeEnvironment.getApplication() as MyApplication
        // onCreate ran through initSdk (the analytics stand-in) to the Dagger component
        assertNotNull(app.appComponent)
        assertEquals(app, MyApplication.appContext)

        // The !! makes the test fail with an exception if the manifest declares no launcher
        // activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launcher.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().get()
        for (id in listOf(R.id.et_user, R.id.et_pwd, R.id.tv_login)) {
            // isShown also needs every parent to be visible, so this checks the whole chain of
            // views up to the window.
            assertTrue(activity.findViewById<View>(id).isShown)
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_input_captcha).visibility)
    }
}
