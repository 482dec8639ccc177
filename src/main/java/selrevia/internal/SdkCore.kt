/*
 * Builds the SDK core and keeps the last one built as the process-wide instance that getInstance
 * returns; that instance is null until init is called.
 */
package selrevia.internal

import android.app.Application
import android.util.Log

/**
 * The SDK's start: an app calls [init] from Application.onCreate.
 */
internal class SdkCore private constructor(val application: Application) {

    val logger = Logger()
    val events = EventProvider()
    /**
     * This must come after events, because building InAppModule registers a listener on
     * core.events.
     */
    val iam = InAppModule(this)

    class Logger {
        fun debug(message: String) {
            Log.d(TAG, message)
        }

        fun info(message: String) {
            Log.i(TAG, message)
        }
    }

    companion object {
        const val TAG = "Selrevia"

        private var instance: SdkCore? = null

        fun getInstance(): SdkCore? = instance

        fun init(application: Application): SdkCore {
            val core = SdkCore(application)
            instance = core
            return core
        }
    }
}
