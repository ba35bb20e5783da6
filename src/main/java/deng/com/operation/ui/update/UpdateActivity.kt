/*
 * Runs the in-app update screen: it shows the version info passed in the launching intent, and
 * after storage permission is granted it downloads the APK and then opens the installer. A tap on
 * "update now" asks for permission, then `showProgressDialog` builds the dialog views, and only
 * after that does `startDownload` create a task whose callback writes into those views. The pause,
 * cancel and progress handlers share `downloadManager`, `downloadTask` and `paused`, so a download
 * must have been started before either dialog button is used.
 */
package deng.com.operation.ui.update

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.tbruyelle.rxpermissions2.RxPermissions
import deng.com.operation.R
import deng.com.operation.base.BaseActivity
import deng.com.operation.bean.UpdateBean
import deng.com.operation.constant.FilePaths
import deng.com.operation.constant.ParamKeys
import deng.com.operation.util.crypto.inflateLayout
import deng.com.operation.widget.CircleProgressView
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.io.File

class UpdateActivity : BaseActivity(), View.OnClickListener {

    lateinit var verData: UpdateBean.ApkUpdate
    private var compelUpdate = false
    private lateinit var permission: RxPermissions
    private var dialog: AlertDialog? = null
    lateinit var circleProgressView: CircleProgressView
    lateinit var tvPause: TextView
    lateinit var tvCancel: TextView
    private var downloadTask: DownloadTask? = null
    private var downloadManager: DownloadManager? = null
    private var paused = false
    private var percent: Int = 0
    private var downloaded: Long = 0
    private var apkUrl = ""
    private var apkName = ""
    private var savePath = ""

    override fun getLayoutId(): Int = R.layout.activity_update

    override fun initView() {
        hideTitle()
        permission = RxPermissions(this)
        verData = intent.getParcelableExtra<UpdateBean.ApkUpdate>(ParamKeys.data)
        // Only the value 1 marks a compulsory update; any other value leaves `compelUpdate` false.
        if (verData.is_compel_update == 1) compelUpdate = true
        apkUrl = verData.update_path
        apkName = "示例应用v" + verData.ver + ".apk"
        findViewById<TextView>(R.id.tv_update_title).text = verData.title
        // An empty `content_title` falls back to a fixed message, and that message depends on
        // whether the update is compulsory.
        findViewById<TextView>(R.id.tv_update_content).text =
                if (verData.content_title.isEmpty()) {
                    if (compelUpdate) "当前版本已停用，请及时更新。" else "软件有更新，要下载安装吗？"
                } else verData.content_title
    }

    private fun requestPermission() {
        // RxPermissions emits one combined boolean for both permissions, so the dialog opens only
        // when both are granted.
        permission.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(object : Observer<Boolean> {
                    override fun onNext(granted: Boolean) {
                        if (granted) showProgressDialog()
                        else showToast("请开启读写权限")
                    }
                    override fun onSubscribe(d: Disposable) {}
                    override fun onComplete() {}
                    override fun onError(e: Throwable) {}
                })
    }

    override fun initData() {
        findViewById<TextView>(R.id.tv_update_next).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_update_now).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_update_next -> {
                // The caller gets RESULT_OK only when a compulsory update is skipped; otherwise
                // the result is left at its default.
                if (compelUpdate) setResult(Activity.RESULT_OK)
                finish()
            }
            R.id.tv_update_now -> {
                requestPermission()
            }
        }
    }

    /**
     * The dialog and its views are built only once and then reused. Every call still shows the
     * dialog and starts a fresh download task.
     */
    private fun showProgressDialog() {
        if (dialog == null) {
            val builder = android.app.AlertDialog.Builder(this)
            builder.setCancelable(false)
            // `inflateLayout` resolves layout params against `updateRoot` but does not attach the
            // view, so the dialog can own it.
            val view = findViewById<LinearLayout>(R.id.updateRoot).inflateLayout(R.layout.dialog_progress)
            circleProgressView = view.findViewById<CircleProgressView>(R.id.id_progress)
            tvPause = view.findViewById<TextView>(R.id.tv_pause)
            tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
            builder.setView(view)
            tvPause.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The state and label flip first; `stop` or `start` is then called with the
                    // same task, so resuming reuses the existing `DownloadTask` instead of
                    // building a new one.
                    paused = !paused
                    if (paused) tvPause.text = "继续" else tvPause.text = "暂停"
                    if (paused) downloadManager!!.stop(downloadTask) else downloadManager!!.start(downloadTask)
                }
            })
            tvCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    downloadManager!!.stop(downloadTask)
                    dialog!!.dismiss()
                }
            })
            dialog = builder.create()
            dialog!!.setCanceledOnTouchOutside(false)
        }
        dialog!!.show()
        startDownload()
    }

    private fun startDownload() {
        // When external storage is not mounted, the method returns before any task or manager is
        // set.
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED)
            return
        val sdPath = Environment.getExternalStorageDirectory().toString() + "/"// 获取跟目录
        savePath = sdPath + FilePaths.updatePath
        val saveDir = File(savePath)
        // `mkdir` creates only the last directory level of `savePath`.
        if (!saveDir.exists()) saveDir.mkdir()

        downloadTask = DownloadTask().apply {
            url = apkUrl
            status = DownloadState.START
            filePath = File(savePath, apkName).absolutePath
            callback = object : DownloadCallback() {
                override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                    // Converting to float before dividing keeps the fraction, so 512 of 2048 bytes
                    // gives 0.25 * 100 = 25. Integer division would give 0.
                    percent = (downloadedBytes.toFloat() / totalBytes * 100).toInt()
                    circleProgressView.setPercent(percent)
                    downloaded = downloadedBytes
                }

                override fun onStart() {}

                override fun onComplete() {
                    showToast("下载完成")
                }

                override fun onNext(o: Any?) {
                    showToast("下载成功")
                    // On success the dialog is closed before the installer launches.
                    dialog!!.dismiss()
                    installApk()
                }

                override fun onError(error: Throwable) {
                    showToast("下载失败,请检查网络设置")
                }

                override fun onStop() {}
            }
        }
        downloadManager = DownloadManager.getInstance()
        downloadManager!!.start(downloadTask)
    }

    private fun installApk() {
        val file = File(savePath, apkName);
        // If the file is missing, nothing happens and the activity stays open; `finish` runs only
        // after the installer intent is sent.
        if (file.exists()) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.parse("file://" + file.toString()),
                    "application/vnd.android.package-archive")
            startActivity(intent)
            finish()
        }
    }
}
