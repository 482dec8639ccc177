package selrevia.internal

import selrevia.internal.inappmessaging.model.message.ParsedMessage

/**
 * Holds the parsed In-App Messages and hands screen and event changes to [flows].
 */
internal class InAppModule(core: SdkCore) {

    // Parsed messages by id
    var parsedMessages: Map<String, ParsedMessage> = emptyMap()
        private set

    val flows = ModuleIAMFlows(this)

    init {
        // The same flows object receives both the activity lifecycle and the recorded events.
        core.application.registerActivityLifecycleCallbacks(flows)
        core.events.addInAppEventListener(flows)
    }

    fun setMessages(messages: List<ParsedMessage>) {
        // On duplicate ids, the later message replaces the earlier one.
        parsedMessages = messages.associateBy { it.id }
        // This runs after the map is replaced, so processing sees the new set.
        flows.processMessages()
    }
}
