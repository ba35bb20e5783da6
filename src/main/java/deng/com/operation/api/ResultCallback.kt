/*
 * Delivers an asynchronous result of type T, or the error that prevented it.
 */
package deng.com.operation.api

interface ResultCallback<in T> {
    fun onSuccess(data: T)
    fun onFailure(error: Throwable)
}
