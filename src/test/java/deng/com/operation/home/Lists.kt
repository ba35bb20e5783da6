/*
 * Helpers that drive Robolectric's paused main looper by hand. settle advances it by one second of
 * fake time, and each gesture helper calls it after scrolling so layout has run before rows are
 * read. Row positions assume an XRecyclerView adapter that puts a refresh row before the app's
 * rows and counts one more row after them; for example, 12 items with one header give 12 − 1 − 1 =
 * 10 rows. answersAfterClosing holds RxJava's io work in a TestScheduler until the screen is
 * destroyed, then releases it and collects what reached the global error handler. next turns the
 * last started intent into a running activity.
 */
package deng.com.operation.home

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import deng.com.operation.Backend
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What a user does on the list screens, for the tests of home/, sale/ and report/. */
object Lists {
    /** Lets queued layout passes and animations run. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** The app's rows under an XRecyclerView, without its refresh row and header rows. */
    fun rows(rv: RecyclerView, headers: Int = 1) = rv.adapter!!.itemCount - 1 - headers

    /** Back at the top, a finger drawing the list down and letting go. */
    fun pull(rv: RecyclerView) {
        // The drag begins with the list at position 0, so pulling down reaches the refresh row.
        rv.scrollToPosition(0)
        settle()
        // All events share one timestamp as both down time and event time.
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = rv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        // Six moves of 100 px each take the finger from y = 0 to y = 600; the release at 600 ends
        // a 600 px drag.
        for (i in 1..6) touch(MotionEvent.ACTION_MOVE, i * 100f)
        touch(MotionEvent.ACTION_UP, 600f)
    }

    /** Scrolls to the last row and stops there, where the list asks for more. */
    fun toEnd(rv: RecyclerView) {
        // The last adapter position includes the rows after the app's rows, so the scroll lands at
        // the very end.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        settle()
        // The idle state is delivered directly, since the load-more check runs on it and
        // scrollToPosition alone does not send it.
        rv.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE)
    }

    /** The row at the app's position, scrolled into sight (offset: the rows above the app's). */
    fun row(rv: RecyclerView, position: Int, offset: Int = 2): View {
        // With the default offset 2, app position 0 is adapter position 2. The !! fails if that
        // row was not laid out after settling.
        rv.scrollToPosition(position + offset)
        settle()
        return rv.findViewHolderForAdapterPosition(position + offset)!!.itemView
    }

    /** Frames drawn while a drawer slides (its animation moves on as it is drawn). */
    fun slide(drawer: View) = repeat(30) {
        // 30 frames of 20 ms give 600 ms of fake time; each frame first advances the drawer's
        // scroll.
        drawer.computeScroll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** Opens a screen and closes it once ready, before its requests are answered; returns what the late answers threw. */
    fun answersAfterClosing(cls: Class<out Activity>, intent: Intent? = null, ready: (Activity) -> Boolean): List<Throwable> {
        // io work queued on this scheduler does not run until triggerActions is called.
        val io = TestScheduler()
        val errors = ArrayList<Throwable>()
        RxJavaPlugins.setIoSchedulerHandler { io }
        // Errors that RxJava cannot deliver to a subscriber go to this handler; they are collected
        // here instead of being rethrown.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            val screen = Robolectric.buildActivity(cls, intent).setup()
            Backend.waitFor { ready(screen.get()) }
            // The screen is destroyed while its io requests are still held in the scheduler.
            screen.pause().stop().destroy()
            // Releases every held request at once, so all answers arrive after the screen is gone.
            io.triggerActions()
            // Lets any main-thread work posted by those answers run before the errors are
            // returned.
            settle()
        } finally {
            // Runs even when a wait fails, so later tests get RxJava's default schedulers and
            // error handler back.
            RxJavaPlugins.reset()
        }
        return errors
    }

    /**
     * Throws if the view has no TextView with that id.
     */
    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Builds the activity the app started last, as the system would. */
    fun next(): Activity {
        // Removes the intent from the queue; this fails if nothing was started or if the intent
        // names no component.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
}
