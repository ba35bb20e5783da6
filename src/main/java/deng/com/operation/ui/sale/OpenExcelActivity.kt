/*
 * Shows one exported spreadsheet named by intent extras. It downloads the file when there is no
 * copy at the local path built from FilePaths.downloadDir and the name. initView builds that path;
 * if no file exists, it shows a loading dialog and asks for storage permissions. A grant starts
 * downloadExcel, which saves the body through FileDownloader, and every outcome of that path
 * dismisses the dialog. The buttons then open the file in another app or share it.
 */
package deng.com.operation.ui.sale

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import android.view.View

import okhttp3.ResponseBody

import deng.com.operation.R
import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.constant.FilePaths
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.date.LoadingDialog
import deng.com.operation.util.crypto.FileDownloader

import kotlinx.android.synthetic.main.fragment_open_excel.*

import java.io.File

/**
 * 查看 Excel
 */
class OpenExcelActivity : BaseActivity(), View.OnClickListener {


    var fileName = ""
        private set
    private var downloadUrl = ""
    private var localFilePath = ""
    private lateinit var permission: com.tbruyelle.rxpermissions2.RxPermissions
    /**
     * Created only when a download is needed; every dismiss call sits on that download path.
     */
    lateinit var dialog: LoadingDialog


    override fun getLayoutId() = R.layout.fragment_open_excel

    override fun initView() {
        titleText.text = "导出文件"
        permission = com.tbruyelle.rxpermissions2.RxPermissions(this)
        downloadUrl = intent.getStringExtra(ParamKeys.url)
        fileName = intent.getStringExtra(ParamKeys.fileName)
        tv_file_name.text = "${fileName}.xls"
        // For fileName "report" this is downloadDir followed by "report.xls", and that same
        // "report.xls" name is given to FileDownloader.saveFile.
        localFilePath = "${FilePaths.downloadDir}$fileName.xls"

        val tempFile = File(localFilePath)

        // 本地还没有文件时才下载
        if (!tempFile.exists() && tempFile.length() == 0L) {
            dialog = LoadingDialog.newInstance("正在下载...")
            dialog.show(supportFragmentManager, "loading")
            requestStoragePermission()
        }
    }


    private fun requestStoragePermission() {

        // RxPermissions emits one Boolean that is true only when both permissions are granted.
        permission.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(object : Observer<Boolean> {
                    override fun onError(e: Throwable) {

                    }

                    override fun onComplete() {
                    }

                    override fun onNext(t: Boolean) {
                        if (t) {
                            downloadExcel()
                        } else {
                            // The dialog is closed here because no download will follow.
                            showSnackbar(tv_open, "请开启读写权限")
                            dialog.dismiss()
                        }
                    }

                    override fun onSubscribe(d: Disposable) {

                    }
                })
    }

    override fun initData() {
        tv_open.setOnClickListener(this)
        tv_share.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_open -> openWithApp()
            R.id.tv_share -> shareFile()
        }
    }

    private fun openWithApp() {
        try {
            // Any exception shows the same message, including when no installed app can view the
            // file.
            startActivity(buildViewIntent(localFilePath))
        } catch (e: Exception) {
            showSnackbar(tv_open, "未找到相关应用")
        }
    }

    private fun shareFile() {
        val intent = Intent(Intent.ACTION_SEND)
        // Shares a plain file uri of the same local path, unlike openWithApp, which goes through
        // FileProvider.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(localFilePath)))
        intent.type = "*/*"
        startActivity(Intent.createChooser(intent, "Share"))
    }

    private fun buildViewIntent(path: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The authority string must match a provider declared for this app, or getUriForFile
        // throws, which openWithApp catches.
        val uri = FileProvider.getUriForFile(this, "deng.com.operation.provider", File(path))

        // The read grant lets the receiving app open the content uri, and the Excel MIME type
        // narrows which apps can handle it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "application/vnd.ms-excel")
        return intent
    }


    private fun downloadExcel() {
        // Both callbacks dismiss the dialog, and a failure shows no message.
        ApiClient.instance.downloadExcel(url = downloadUrl, callback = object : ResultCallback<ResponseBody> {
            override fun onSuccess(t: ResponseBody) {
                FileDownloader.saveFile("${fileName}.xls", t)
                dialog.dismiss()
            }

            override fun onFailure(e: Throwable) {
                dialog.dismiss()
            }
        })
    }


}
