/*
 * Sets up process-wide state at start. onCreate stores the application as a static context, starts
 * the analytics SDK, then builds the dependency graph. The companion's accessors throw if called
 * before onCreate has set the context.
 */
package deng.com.operation.base

import android.app.Application
import android.content.Context
import com.alibaba.sdk.android.man.MANServiceProvider
import deng.com.operation.di.AppComponent
import deng.com.operation.di.AppModule
import deng.com.operation.di.DaggerAppComponent

class MyApplication : Application() {

    companion object {
        var appContext: Context? = null

        fun requireAppContext(): Context {
            return appContext!!
        }

        fun getVersionName(): String {
            // Throws if the context is unset or no version name is found.
            return appContext?.run { packageManager?.run { getPackageInfo(appContext?.packageName, 0)?.versionName } }!!
        }
    }

    lateinit var appComponent: AppComponent
    override fun onCreate() {
        super.onCreate()
        appContext = this
        initSdk()
        appComponent = DaggerAppComponent.builder()
            .appModule(AppModule(this))
            .build()
    }

    private fun initSdk() {
        MANServiceProvider.getService().getMANAnalytics().init(this, applicationContext)
    }
}
