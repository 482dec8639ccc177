package selrevia.internal.inappmessaging.model.message

import selrevia.internal.UserDetails

/**
 * An event reported to In-App Messaging.
 */
internal data class InAppMessage(
    val key: String,
    val segmentation: MutableMap<String, Any?>,
    val userDetails: UserDetails?
)
