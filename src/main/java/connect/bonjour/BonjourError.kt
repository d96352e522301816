/*
 * Bundles a BonjourWatcher.BonjourWatchError kind with an integer error code and an optional
 * message.
 */
package connect.bonjour

data class BonjourError(
    val bonjourWatcherError: BonjourWatcher.BonjourWatchError,
    val errorCode: Int,
    val message: String? = null
)
