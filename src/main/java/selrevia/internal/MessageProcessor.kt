/*
 * Shows a message as a long toast and logs its id, and does nothing if no SDK core has been
 * initialized.
 */
package selrevia.internal

import android.widget.Toast
import selrevia.internal.inappmessaging.model.message.ParsedMessage

/**
 * Shows In-App Messages.
 */
internal object MessageProcessor {

    fun process(message: ParsedMessage) {
        val core = SdkCore.getInstance() ?: return

        core.logger.info("<MessageProcessor> show ${message.id}")
        Toast.makeText(core.application, message.text, Toast.LENGTH_LONG).show()
    }
}
