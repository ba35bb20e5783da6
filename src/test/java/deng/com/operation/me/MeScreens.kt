/*
 * Helpers that drive the app's screens as a user would: logging in and tapping through the Me tab,
 * following the screen a click started, reading list rows, typing a search, choosing a filter and
 * pulling to refresh. The list readers shown and row both go through rows, which lays a
 * RecyclerView out on a very tall area so every row it binds is a child at that moment. next takes
 * over after any click that starts an activity and builds the target from the recorded intent, so
 * its extras arrive as the app sent them.
 */
package deng.com.operation.me

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.jcodecraeer.xrecyclerview.XRecyclerView
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.home.Lists
import deng.com.operation.ui.home.MainActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Logs in and opens a menu of the Me tab as the app does; returns the screen it starts. */
fun openFromMe(menu: Int): Activity {
    Backend.login()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<View>(R.id.tabMe).performClick()
    main.findViewById<View>(menu).performClick()
    return next(main, Activity::class.java)
}

/** Builds the activity that [from] started last, checking it is a [cls]. */
fun <T : Activity> next(from: Activity, cls: Class<T>): T {
    // Takes the intent off the shadow's queue, so each started screen is followed only once.
    val intent = shadowOf(from).nextStartedActivity
    val started = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    assertEquals(true, cls.isAssignableFrom(started))
    return cls.cast(Robolectric.buildActivity(started, intent).setup().get())
}

/** Texts of the views [id] in the rows the list shows. */
fun shown(list: View, id: Int): List<String> = rows(list).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

/** The row of the list that shows [text]. */
fun row(list: View, text: String): View =
    rows(list).first { ArrayList<View>().also { found -> it.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }

/** The rows (headers included) a tall list lays out. */
private fun rows(list: View): List<View> {
    val rv = list as RecyclerView
    // A spec of 0 is UNSPECIFIED, so measuring imposes no size; rows below the 20000-pixel layout
    // are not laid out and are not returned.
    rv.measure(0, 0)
    rv.layout(0, 0, 1080, 20000)
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}

/** Types [keyword] and presses the keyboard's search action. */
fun search(screen: Activity, keyword: String) {
    val edit = screen.findViewById<EditText>(R.id.searchEdit)
    edit.setText(keyword)
    edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
}

/** Opens the filter drawer, chooses [choice] in the group list [group] and confirms. */
fun filter(screen: Activity, group: Int, choice: String) {
    screen.findViewById<View>(R.id.rightText).performClick()
    val choices = screen.findViewById<View>(group)
    // The choices load asynchronously, so the click waits until at least one row shows a
    // screenName text.
    Backend.waitFor { shown(choices, R.id.screenName).isNotEmpty() }
    row(choices, choice).findViewById<View>(R.id.screenName).performClick()
    screen.findViewById<View>(R.id.confirm).performClick()
}

/** Pulls a list of the app down to refresh and waits until its answer has come. */
fun refresh(list: View) {
    val rv = list as XRecyclerView
    Lists.pull(rv)
    // The refresh header collapsing back to a height of 1 is taken as the end of the refresh.
    Backend.waitFor { rv.defaultRefreshHeaderView.layoutParams.height == 1 }
}

fun text(screen: Activity, id: Int): String = screen.findViewById<TextView>(id).text.toString()
