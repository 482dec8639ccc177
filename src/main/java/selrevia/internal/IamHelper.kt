/*
 * Keeps In-App Messaging's process-wide state: a coroutine scope on the main thread and a flag
 * that onMessages and onNoMessages switch and isIamActive reads. It also provides a clock flow and
 * factories that name a screen after an activity's or fragment's class simple name, or after a
 * given name.
 */
package selrevia.internal

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import selrevia.internal.ext.TimeUtils

/**
 * Process-wide state and helpers of In-App Messaging.
 */
internal object IamHelper {

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others launched in this scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Screens are tracked only while there are messages
    private var iamActive = false

    fun appScope(): CoroutineScope = appScope

    // Emits the current time at once and then every second
    fun tickFlow(): Flow<Long> = flow {
        while (true) {
            emit(TimeUtils.now())
            // The flow never ends by itself, so collection stops only when the collecting
            // coroutine is cancelled.
            delay(1000)
        }
    }

    fun isIamActive(): Boolean = iamActive

    fun onMessages() {
        iamActive = true
    }

    fun onNoMessages() {
        iamActive = false
    }

    fun screenFor(activity: Activity) = Screen(activity.javaClass.simpleName, ScreenType.Activity)

    fun screenFor(fragment: Fragment) = Screen(fragment.javaClass.simpleName, ScreenType.Fragment)

    fun screenFor(name: String) = Screen(name, ScreenType.NamedScreen)
}

internal enum class ScreenType { Activity, Fragment, NamedScreen }

internal data class Screen(val name: String, val type: ScreenType)

internal class ScreenState(
    var state: Lifecycle.State,
    var elapsed: Long = 0,
    var lastTick: Long = 0,
    var screenData: Map<String, Any>? = null
)

internal class ScreenRegistry {
    private val screens = HashSet<Screen?>()

    fun register(screen: Screen?) {
        screens.add(screen)
    }
}
