package selrevia.internal.inappmessaging.model.message

/**
 * An In-App Message and what triggers it.
 *
 * @property event a message with an event is shown each time an event with this key is reported
 * @property screen a message without an event is shown once, when a screen with this name has been
 * resumed for at least [delay] milliseconds and its screen data holds every entry of [screenData]
 */
internal data class ParsedMessage(
    val id: String,
    val text: String,
    val event: String? = null,
    val screen: String? = null,
    val delay: Long = 0,
    val screenData: Map<String, Any> = emptyMap()
)
