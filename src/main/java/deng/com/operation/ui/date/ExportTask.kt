/*
 * Drives one server-side export through to its download for an activity, with a shared loading
 * dialog on screen throughout. The three entry points differ only in which ApiClient call starts
 * the job and what they pass it. Each stores the returned filename in fileName, then hands off to
 * a status poller. The poller reschedules itself on handler until the file is ready, and
 * downloadFile then asks for the link. fileName is shared state, so a second export on the same
 * instance replaces the name that pending polls use.
 */
package deng.com.operation.ui.date

import android.os.Handler

import deng.com.operation.api.ApiClient
import deng.com.operation.api.ResultCallback
import deng.com.operation.base.BaseActivity
import deng.com.operation.bean.Export
import deng.com.operation.constant.PageNames
import org.json.JSONObject

/**
 * The flow starts an export, receives a filename, and polls fetchExportState every 3 s until state
 * is "1". It then fetches the download URL and opens it. Any error code or network failure
 * dismisses the progress dialog and shows a toast.
 */
class ExportTask(val activity: BaseActivity, private var mid: String, private var exportApi: String, private var exportType: String) {
    /**
     * One LoadingDialog serves every entry point. It is dismissed on each final path: download
     * reply, error code or network failure.
     */
    val progressDialog: LoadingDialog = LoadingDialog.newInstance("正在导出...")
    /**
     * Handler() binds to the Looper of the thread that builds this task, so delayed polls run on
     * that thread.
     */
    val handler: Handler = Handler()
    var fileName: String = ""
    /**
     * A single fixed Runnable lets postDelayed and removeCallbacks in queryExportStatus act on the
     * same object.
     */
    val pollTask: Runnable = object : Runnable {
        override fun run() {
            queryExportStatus()
        }
    }

    fun exportWithParams(map: Map<String, String>, captcha: String) {
        // The dialog is only shown if not yet added, so the same fragment is never added twice
        // under the "export" tag.
        if (progressDialog.isAdded) {
            progressDialog.showsDialog
        } else {
            progressDialog.show(activity.supportFragmentManager, "export")
        }
        ApiClient.instance.exportWithFilters(map, mid, exportApi, captcha, object : ResultCallback<Export> {
            override fun onSuccess(export: Export) {
                if (export.code == 0) {
                    // fileName must be set before queryExportStatus, since the status request
                    // reads it.
                    fileName = export.data.filename
                    queryExportStatus()
                } else {
                    progressDialog.dismiss()
                    activity.showToast(export.message)
                }
            }

            override fun onFailure(e: Throwable) {
                activity.showToast("网络不给力!")
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Sends the selected ids, which may be null, instead of a filter map.
     */
    fun exportWithCaptcha(captcha: String, ids: String?) {
        if (progressDialog.isAdded) {
            progressDialog.showsDialog
        } else {
            progressDialog.show(activity.supportFragmentManager, "export")
        }
        ApiClient.instance.exportOrders(mid, exportApi, captcha, ids, object : ResultCallback<Export> {
            override fun onSuccess(export: Export) {
                if (export.code == 0) {
                    fileName = export.data.filename
                    queryExportStatus()
                } else {
                    progressDialog.dismiss()
                    activity.showToast(export.message)
                }
            }

            override fun onFailure(e: Throwable) {
                activity.showToast("网络不给力!")
                progressDialog.dismiss()
            }
        })
    }


    /**
     * Like exportWithCaptcha, but also sends pageType, which can change how polling runs.
     */
    fun exportWithPageType(captcha: String, ids: String?, pageType: String) {
        if (progressDialog.isAdded) {
            progressDialog.showsDialog
        } else {
            progressDialog.show(activity.supportFragmentManager, "export")
        }
        ApiClient.instance.exportWithPageType(mid, exportApi, captcha, ids, pageType, object : ResultCallback<Export> {
            override fun onSuccess(export: Export) {
                if (export.code == 0) {
                    fileName = export.data.filename
                    // For eshop, every status check, retries included, uses pageType as the export
                    // type.
                    if (pageType == PageNames.eshop) {
                        // startPolling also passes pageType to downloadFile, so the constructor's
                        // exportType is not used for this export.
                        startPolling(pageType)
                    } else {
                        queryExportStatus()
                    }
                } else {
                    progressDialog.dismiss()
                    activity.showToast(export.message)
                }
            }

            override fun onFailure(e: Throwable) {
                activity.showToast("网络不给力!")
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Checks status with the constructor's exportType. The reply is a raw JSON string parsed here.
     */
    private fun queryExportStatus() {
        ApiClient.instance.fetchExportState(exportType, fileName, object : ResultCallback<String> {
            override fun onSuccess(string: String) {
                val obj = JSONObject(string)
                // optInt returns 0 when "code" is absent, so a reply without a code takes the
                // success branch.
                val code = obj.optInt("code")
                val message = obj.optString("message")
                val data = obj.optJSONObject("data")
                if (code == 0) {
                    val state = data.optString("state")
                    if (state == "1") {
                        // Clears any poll still queued, so a finished export is not queried again.
                        handler.removeCallbacks(pollTask)
                        downloadFile(exportType)
                    } else {
                        // There is no retry limit: polling continues every 3000 ms until state is
                        // "1", an error arrives or the screen is destroyed.
                        if (!activity.isDestroyed) handler.postDelayed(pollTask, 3000)
                    }
                } else {
                    progressDialog.dismiss()
                    activity.showToast(message)
                }
            }

            override fun onFailure(e: Throwable) {
                progressDialog.dismiss()
                activity.showToast("网络不给力!")
            }
        })
    }

    /**
     * Works like queryExportStatus, but the export type is a parameter. Each retry is a new lambda
     * that carries the same type forward.
     */
    private fun startPolling(exportType: String) {
        ApiClient.instance.fetchExportState(exportType, fileName, object : ResultCallback<String> {
            override fun onSuccess(string: String) {
                val obj = JSONObject(string)
                val code = obj.optInt("code")
                val message = obj.optString("message")
                val data = obj.optJSONObject("data")
                if (code == 0) {
                    val state = data.optString("state")
                    if (state == "1") {
                        handler.removeCallbacks(pollTask)
                        downloadFile(exportType)
                    } else {
                        // Example: two replies with a state other than "1", then one with "1",
                        // mean two 3000 ms waits, about 6 s, before downloadFile runs.
                        if (!activity.isDestroyed) handler.postDelayed({ startPolling(exportType) }, 3000)
                    }
                } else {
                    progressDialog.dismiss()
                    activity.showToast(message)
                }
            }

            override fun onFailure(e: Throwable) {
                progressDialog.dismiss()
                activity.showToast("网络不给力!")
            }
        })
    }

    /**
     * This is the last request of the flow, so its success path dismisses the progress dialog
     * before it even checks the code.
     */
    private fun downloadFile(exportType: String) {
        ApiClient.instance.requestExportFile(exportType, fileName, object : ResultCallback<String> {
            override fun onSuccess(string: String) {
                progressDialog.dismiss()
                val obj = JSONObject(string)
                val code = obj.optInt("code")
                val message = obj.optString("message")
                val data = obj.optJSONObject("data")
                if (code == 0) {
                    // The "download" field is passed with fileName to Navigator.startOpenExcel.
                    val url = data.optString("download")
                    Navigator.startOpenExcel(activity, url, fileName)
                } else {
                    activity.showToast(message)
                }
            }

            override fun onFailure(e: Throwable) {
                progressDialog.dismiss()
                activity.showToast("网络不给力!")
            }
        })
    }


}
