/*
 * Tests MainActivity as a whole: its tabs, back-button handling, closing events, and the settings
 * path to update checks and logout. It also starts HomeActivity by class name. Each call to main()
 * builds a new MainActivity, so the event checks run against fresh screens. Update checks rely on
 * the backend.version system property, which restore clears after every test. The drawer is tested
 * by alternating looper time with draw passes through animate.
 */
package deng.com.operation.home

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.threshold.rxbus2.RxBus
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.home.HomeActivity
import deng.com.operation.ui.home.HomeFragment
import deng.com.operation.ui.home.MainActivity
import deng.com.operation.ui.home.MeFragment
import deng.com.operation.ui.home.SaleFragment
import deng.com.operation.ui.login.LoginActivity
import deng.com.operation.ui.me.user.SettingActivity
import deng.com.operation.ui.sale.ScreenFilterFragment
import deng.com.operation.ui.update.UpdateActivity
import deng.com.operation.util.crypto.UserPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Clears the version set by the update-check test so it does not affect the next test.
     */
    @After fun restore() { System.clearProperty("backend.version") }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the drawer's slide: frames pass and the window draws (the drawer settles while drawn). */
    private fun MainActivity.animate() = repeat(20) {
        // 20 steps of 50 ms give one second of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // A 1×1 bitmap is enough because only the draw pass matters, not the pixels.
        window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun homeActivityStartedByNameShowsItsLayoutUnderTheTitle() {
        val intent = Intent().setClassName(app, "deng.com.operation.ui.home.HomeActivity")
        // resolveActivity returns null unless the manifest declares an activity under that class
        // name.
        assertNotNull(app.packageManager.resolveActivity(intent, 0))
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        val root = home.findViewById<LinearLayout>(R.id.rootLinearLayout)
        assertTrue(home.findViewById<View>(R.id.titleLinear).isShown)
        // The root holds the title bar and, second, the content frame, which must be on screen.
        assertEquals(2, root.childCount)
        assertTrue(root.getChildAt(1) is FrameLayout && root.getChildAt(1).isShown)
    }

    @Test
    fun tabsKeepTheirFragmentsBackClosesBrandPanelThenDrawerThenExitsAndEventsClose() {
        Backend.login()
        val main = main()
        val tabs = listOf(R.id.tabHome, R.id.tabSale, R.id.tabMe).map { main.findViewById<View>(it) }
        // The order 1, 2, 0, 1 visits every tab and returns to one already shown; after each click
        // exactly one tab is selected.
        for (i in listOf(1, 2, 0, 1)) {
            tabs[i].performClick()
            assertEquals(listOf(i), tabs.indices.filter { tabs[it].isSelected })
        }
        val fragments = main.supportFragmentManager.fragments
        // Each tab keeps a single fragment in Home, Sale, Me order; revisiting a tab adds none.
        assertEquals(listOf(HomeFragment::class, SaleFragment::class, MeFragment::class), fragments.map { it::class })
        // After the last click on Sale, only its fragment is visible.
        assertEquals(listOf(true, false, true), fragments.map { it.isHidden })

        val sale = fragments[1] as SaleFragment
        // single() fails unless the sale fragment hosts exactly one filter fragment.
        val filter = sale.childFragmentManager.fragments.filterIsInstance<ScreenFilterFragment>().single()
        val brand = sale.requireView().findViewById<View>(R.id.ll_brand)
        Backend.waitFor { brand.visibility == View.VISIBLE }   // the filter groups have come
        // This button opens the sale drawer, which needs animate() to finish sliding.
        sale.requireView().findViewById<View>(R.id.rightText).performClick()
        main.animate()
        assertTrue(sale.isDrawerOpen())
        brand.performClick()
        assertTrue(filter.isBrandPanelOpen())
        // Back presses close things in order: the brand panel first, with the drawer still open.
        main.onBackPressed()
        assertFalse(filter.isBrandPanelOpen())
        assertTrue(sale.isDrawerOpen())
        main.onBackPressed()
        // The second back press starts closing the drawer, which finishes only after animate().
        main.animate()
        assertFalse(sale.isDrawerOpen())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        // The first back press with nothing open only shows the exit toast; the second finishes
        // the screen.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)

        for (event in listOf(ParamKeys.logout, ParamKeys.forceUpdate)) {
            val open = main()
            // Either event posted on RxBus finishes a main screen that is open.
            RxBus.getInstance().post(event)
            assertTrue(open.isFinishing)
        }
    }

    @Test
    fun settingsCheckUpdateAndLogOutClosesTheMainScreen() {
        Backend.login()
        val main = main()
        main.findViewById<View>(R.id.tabMe).performClick()
        main.findViewById<View>(R.id.ll_user_set).performClick()
        // SettingActivity is built from the intent the Me tab started, as the system would.
        val settings = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val checkUpdate = settings.findViewById<View>(R.id.updateLineMenu)
        checkUpdate.performClick()
        // With the default version the check ends in a toast and starts no screen.
        Backend.waitFor { ShadowToast.getTextOfLatestToast() == "已是最新版本" }

        System.setProperty("backend.version", "1.5")
        checkUpdate.performClick()
        // peek waits without removing the intent; the next line removes it so the next check
        // starts from an empty queue.
        Backend.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(UpdateActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A three-part version must also lead to the update screen.
        System.setProperty("backend.version", "1.0.1")
        checkUpdate.performClick()
        Backend.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(UpdateActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        settings.findViewById<View>(R.id.tv_logout).performClick()
        // Logout leaves the stored token as an empty string.
        assertEquals("", UserPrefs.getToken(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(settings.isFinishing)
        // Logout finishes the main screen opened before settings, not only settings.
        assertTrue(main.isFinishing)
    }
}
