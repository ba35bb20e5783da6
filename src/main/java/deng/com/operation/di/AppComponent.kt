/*
 * Declares the app-wide singleton Dagger component, built from AppModule.
 */
package deng.com.operation.di

import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class])
interface AppComponent
