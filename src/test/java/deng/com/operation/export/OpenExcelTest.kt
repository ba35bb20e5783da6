/*
 * Tests the screen that opens a downloaded spreadsheet export. openExport logs in, requests an
 * export, reads its download URL from the API and starts OpenExcelActivity with that URL and the
 * export name. It also records the local file so cleanUp can delete it after each test. The first
 * test grants storage access, waits for the download, then checks the intents sent by the open and
 * share buttons and the prompt shown when no app can take them. The second test refuses storage
 * access and checks that the dialog closes with a prompt and no file is written.
 */
package deng.com.operation.export

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.support.v4.app.DialogFragment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import deng.com.operation.Backend
import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.constant.FilePaths
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.sale.OpenExcelActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OpenExcelTest {
    /**
     * Application context, used both to build the launch intent and to reach the shadow that
     * grants permissions and records started activities.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Order matters: the refusal test answers this array index by index with intArrayOf(-1, -1),
     * and -1 is PackageManager.PERMISSION_DENIED.
     */
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * Assigned only inside openExport. It is deleted after every test, because a file already on
     * the device makes the screen skip the download (see the end of the first test).
     */
    private lateinit var file: File

    @Before
    fun storage() {
        // External storage is reported as mounted and emulated before each test, so the screen
        // treats the download directory as usable storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.setIsExternalStorageEmulated(true)
    }

    @After
    fun cleanUp() {
        // delete returns false when nothing was downloaded, as in the refusal test; the result is
        // ignored.
        file.delete()
    }

    /** The Open-file screen as the export screens start it (Navigator.startOpenExcel), for a fresh export. */
    private fun openExport(): OpenExcelActivity {
        Backend.login()
        // The returned name is reused three times: as the local path ("${downloadDir}" + name +
        // ".xls"), in the URL request, and as the fileName extra. So the file the asserts inspect
        // is the one the screen writes.
        val name = export("report/list", emptyMap())
        file = File("${FilePaths.downloadDir}$name.xls")
        // The answer is parsed with org.json and data.download is read; if either key is missing,
        // getJSONObject or getString throws and the test fails here.
        val url = JSONObject(call<String> { ApiClient.instance.requestExportFile("report_list", name, it) }).getJSONObject("data").getString("download")
        val intent = Intent(app, OpenExcelActivity::class.java).putExtra(ParamKeys.url, url).putExtra(ParamKeys.fileName, name)
        // setup() drives the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(OpenExcelActivity::class.java, intent).setup().get()
    }

    /**
     * True only when a fragment tagged "loading" exists, has a dialog, and that dialog is showing.
     * Any null along the chain yields false because of the == true comparison.
     */
    private fun loading(activity: OpenExcelActivity) =
            (activity.supportFragmentManager.findFragmentByTag("loading") as DialogFragment?)?.dialog?.isShowing == true

    /**
     * Searches every TextView under the window for an exact text match; a substring does not
     * count.
     */
    private fun shows(activity: Activity, text: String): Boolean {
        fun texts(v: View): List<CharSequence> =
                if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text)
        idle()
        return text in texts(activity.window.decorView).map { it.toString() }
    }

    @Test
    fun theExportIsDownloadedOnceThenOpenedOrShared() {
        // Permissions are granted before the screen exists, so the activity finds them already
        // held when it starts.
        shadowOf(app).grantPermissions(*storage)
        val activity = openExport()
        // The label shows the export name with its .xls extension, the same name as the local
        // file.
        assertEquals(file.name, activity.findViewById<TextView>(R.id.tv_file_name).text.toString())
        // Waits for both conditions: the file written and the loading dialog gone.
        Backend.waitFor { file.exists() && !loading(activity) }
        // Compares the file's first four bytes with a fixed sequence; copyOf(4) pads a shorter
        // file with zeros, so a truncated file fails the compare rather than throwing.
        assertArrayEquals(byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte()), file.readBytes().copyOf(4))

        activity.findViewById<View>(R.id.tv_open).performClick()
        // nextStartedActivity removes the intent from the queue, so the share click below is read
        // on its own.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.ms-excel", view.type)
        // The file is handed over as a content URI under the app's provider authority, with a read
        // grant flag, and its last path segment is the file name.
        assertEquals("deng.com.operation.provider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(file.name, view.data!!.lastPathSegment)

        activity.findViewById<View>(R.id.tv_share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The share intent is wrapped in a chooser; the stream URI's path must resolve to the same
        // absolute file.
        assertEquals(file.absoluteFile, File(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.path!!))

        // With checkActivities(true), Robolectric throws for an intent that no installed activity
        // resolves. The next open click therefore fails, and the screen must show its prompt
        // instead.
        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.tv_open).performClick()
        assertTrue(shows(activity, "未找到相关应用"))

        // the file is on the device now: no second download
        val again = Robolectric.buildActivity(OpenExcelActivity::class.java, activity.intent).setup().get()
        assertNull(again.supportFragmentManager.findFragmentByTag("loading"))
    }

    @Test
    fun refusedStoragePermissionClosesTheDialogWithThePrompt() {
        val activity = openExport()
        // Without a grant the loading dialog is already showing while storage access is requested.
        assertTrue(loading(activity))
        // Robolectric records the permission request as an activity started for result; peek
        // leaves it queued so it can be answered.
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        // Answers the request as a refusal of both permissions, paired by index with the names.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(-1, -1)))
        assertTrue(shows(activity, "请开启读写权限"))
        assertFalse(loading(activity))
        // Refusal stops the download, so no file appears.
        assertFalse(file.exists())
    }
}
