/*
 * Holds download and update directory paths as string constants.
 */
package deng.com.operation.constant

object FilePaths {
    val downloadDir: String = "sdcard/operation/download/"

    val updatePath: String = "operation/update"
}
