/*
 * The response of the verify endpoint, carrying its data as a single string.
 */
package deng.com.operation.bean

class VerifyBean(val data: String) : BaseBean()
