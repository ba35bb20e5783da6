/*
 * Central place for opening the app's screens from a context. Each method builds an explicit
 * Intent for one activity, adds any extras under ParamKeys names, and starts it. startLogin also
 * stores an empty token and posts ParamKeys.logout on RxBus before opening the login screen, and
 * MainActivity finishes itself when it receives that string. Every method dereferences the context
 * with !!, so a null context throws a NullPointerException.
 */
package deng.com.operation.ui.date

import android.content.Context
import android.content.Intent
import deng.com.operation.constant.ParamKeys
import deng.com.operation.ui.home.MainActivity
import deng.com.operation.ui.login.LoginActivity
import deng.com.operation.ui.me.user.SettingActivity
import deng.com.operation.ui.me.user.UserInfoActivity
import deng.com.operation.ui.me.user.UserInfoSetActivity
import deng.com.operation.ui.sale.DaySaleActivity
import deng.com.operation.ui.sale.HistoryExportActivity
import deng.com.operation.ui.sale.OpenExcelActivity
import deng.com.operation.util.crypto.UserPrefs

/**
 * No FLAG_ACTIVITY_NEW_TASK is added to any Intent, so the context passed in must be one that can
 * start activities without that flag, such as an Activity.
 */
object Navigator {

    // 统一清 token + 发广播
    fun startLogin(context: Context?) {
        // The token is emptied before logout is posted, so anything that reacts to the broadcast
        // finds the user already without a token.
        UserPrefs.setToken(context!!, "")
        com.threshold.rxbus2.RxBus.getInstance().post(ParamKeys.logout)
        context.startActivity(Intent(context, LoginActivity::class.java))
    }

    fun startMain(context: Context?) {
        context!!.startActivity(Intent(context, MainActivity::class.java))
    }

    fun startDaySale(context: Context?) {
        context!!.startActivity(Intent(context, DaySaleActivity::class.java))
    }

    fun startSettings(context: Context?) {
        context!!.startActivity(Intent(context, SettingActivity::class.java))
    }

    fun startUserInfo(context: Context?) {
        context!!.startActivity(Intent(context, UserInfoActivity::class.java))
    }

    /**
     * Extras are keyed by ParamKeys, so the receiving screen must read the same keys for
     * type and the original value.
     */
    fun startUserInfoSet(context: Context?, type: String, originValue: String) {
        val intent = Intent(context, UserInfoSetActivity::class.java)
        intent.putExtra(ParamKeys.type, type)
        intent.putExtra(ParamKeys.value, originValue)
        context!!.startActivity(intent)
    }

    /**
     * The type goes under ParamKeys.type, the same key that startUserInfoSet uses; each target
     * screen reads it from its own Intent.
     */
    fun startHistoryExport(context: Context?, type: String) {
        val intent = Intent(context, HistoryExportActivity::class.java)
        intent.putExtra(ParamKeys.type, type)
        context!!.startActivity(intent)
    }

    /**
     * The url and fileName extras are read by OpenExcelActivity under the same ParamKeys names, so
     * renaming a key here means changing it there too.
     */
    fun startOpenExcel(context: Context?, url: String, fileName: String) {
        val intent = Intent(context, OpenExcelActivity::class.java)
        intent.putExtra(ParamKeys.url, url)
        intent.putExtra(ParamKeys.fileName, fileName)
        context!!.startActivity(intent)
    }
}
