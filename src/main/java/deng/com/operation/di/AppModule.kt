/*
 * Dagger module that holds the application context given at construction.
 */
package deng.com.operation.di

import android.content.Context
import dagger.Module
import javax.inject.Singleton

@Module
@Singleton
class AppModule(private val appContext: Context)
