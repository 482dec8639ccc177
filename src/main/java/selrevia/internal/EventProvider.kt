/*
 * Passes each recorded event to every registered in-app listener, synchronously and in the order
 * the listeners were added. All listeners of one report get the same wall-clock instant, taken
 * once before the loop.
 */
package selrevia.internal

/**
 * Reports recorded events to the in-app event listeners.
 */
internal class EventProvider {

    interface InAppEventListener {
        fun onEvent(
            key: String,
            segmentation: MutableMap<String, Any?>?,
            userDetails: UserDetails?,
            instant: Timing.EventTime,
            processedSegmentation: Boolean,
            isSystemEvent: Boolean
        )
    }

    private val inAppEventListeners = ArrayList<InAppEventListener>()

    fun addInAppEventListener(listener: InAppEventListener) {
        inAppEventListeners.add(listener)
    }

    fun recordEvent(key: String, segmentation: MutableMap<String, Any?>? = null, userDetails: UserDetails? = null) {
        val instant = Timing.EventTime(System.currentTimeMillis())
        inAppEventListeners.forEach {
            // Events recorded here always reach listeners as non-system events with unprocessed
            // segmentation, and that segmentation may be null.
            it.onEvent(key, segmentation, userDetails, instant, processedSegmentation = false, isSystemEvent = false)
        }
    }
}

internal class UserDetails

internal class Timing {
    class EventTime(val timestamp: Long)
}
