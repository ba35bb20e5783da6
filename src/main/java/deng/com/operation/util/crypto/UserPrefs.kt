/*
 * Keeps login data (token, user, password and the remember flag) as keys in one private
 * SharedPreferences file named `AppConfig.name`. Each setter writes with `commit`, which writes
 * synchronously. The getters default to "" or false when a key is absent.
 */
package deng.com.operation.util.crypto

import android.content.Context
import deng.com.operation.constant.AppConfig
import deng.com.operation.util.encrypt.MD5Util

/**
 * @function 用户信息存储
 */
object UserPrefs {

    /************ 用户登录、token *************/
    fun setToken(context: Context, value: String) {
        context.getSharedPreferences(AppConfig.name, Context.MODE_PRIVATE)
                .edit()
                .putString("token", value)
                .commit()
    }

    fun getToken(context: Context): String {
        val sp = context.getSharedPreferences(AppConfig.name, Context.MODE_PRIVATE)
        return sp.getString("token", "")
    }

    fun setUser(context: Context, value: String) {
        context.getSharedPreferences(AppConfig.name, Context.MODE_PRIVATE)
                .edit()
                .putString("user", value)
                .commit()
    }

    fun getUser(context: Context): String {
        val sp = context.getSharedPreferences(AppConfig.name, Context.MODE_PRIVATE)
        return sp.getString("user", "")
    }

    fun setPwd(context: Context, value: String) {
        // The password is stored after `convertMD5`. `getPwd` applies the same function to the
        // stored value, so the two calls must stay paired.
        val pwd = MD5Util.convertMD5(value)
        context.getSharedPreferences(AppConfig.name, Context.MODE_PRIVATE)
                .edit()
                .putString("pwd", pwd)
                .commit()
    }

    fun getPwd(context: Context): String {
        val sp = context.getSharedPreferences(AppConfig.name, Context.MODE_PRIVATE)
        // A missing key passes "" through `convertMD5` rather than returning "" directly.
        return MD5Util.convertMD5(sp.getString("pwd", ""))
    }

    fun setRemember(context: Context, remember: Boolean) {
        context.getSharedPreferences(AppConfig.name, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("remember", remember)
                .commit()
    }

    fun isRemember(context: Context):Boolean {
        val sp = context.getSharedPreferences(AppConfig.name, Context.MODE_PRIVATE)
        return sp.getBoolean("remember", false)
    }
}
