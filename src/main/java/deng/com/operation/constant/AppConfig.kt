/*
 * Holds the configuration name and a private key-name constant.
 */
package deng.com.operation.constant

object AppConfig {
    val name: String = "config"
    private const val configNameKey = "CONFIG_NAME"
}
