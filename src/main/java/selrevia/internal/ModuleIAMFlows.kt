/*
 * Keeps a lifecycle state for each activity, fragment view and named custom screen, and on every
 * tick adds resumed time per screen and for the whole process. Events from onEvent go through an
 * unbuffered channel into an eagerly shared stream. processMessages turns each parsed message into
 * a flow: event messages filter that stream, and screen messages check the state map on each tick.
 * Matches go to MessageProcessor. Each call to processMessages cancels the previous collectors
 * before it builds new ones, so it must run again whenever the parsed messages change. A screen
 * gets an entry only if it was created while in-app messaging was active.
 */
package selrevia.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.take
import selrevia.internal.ext.ScreenStateMap
import selrevia.internal.ext.TimeUtils
import selrevia.internal.inappmessaging.model.message.InAppMessage
import selrevia.internal.inappmessaging.model.message.ParsedMessage

/**
 * Tracks the lifecycle state of activities, fragments and custom screens for In-App Messages
 * and collects the message flows built from the parsed messages.
 */
internal class ModuleIAMFlows(private val iamModule: InAppModule) : Application.ActivityLifecycleCallbacks,
                                                                EventProvider.InAppEventListener {

    private val screenRegistry = ScreenRegistry()
    // Lifecycle state of every tracked screen
    private val screenStateMap = ScreenStateMap(HashMap<Screen, ScreenState>())
    /**
     * The channel has no buffer, so trySend hands a message over only while the sharing coroutine
     * is suspended waiting to receive.
     */
    private val eventChannel = Channel<InAppMessage>()
    /**
     * The shared stream starts collecting at once in the app scope and keeps no replay, so a
     * subscriber sees only events sent after it subscribes. consumeAsFlow allows a single
     * collector, and shareIn is that one collector.
     */
    private val messageEvents = eventChannel
        .consumeAsFlow()
        .shareIn(IamHelper.appScope(), SharingStarted.Eagerly)

    // Time spent while the app process is resumed
    private val elapsedTime = MutableStateFlow(0L)

    /**
     * Starts at construction time, so the first tick measures from when this object was built.
     */
    private var lastTickTime = TimeUtils.now()

    /**
     * The job is held in a field and starts when the object is constructed. It runs on the main
     * thread, the same thread that delivers the lifecycle callbacks that change the map.
     */
    @Keep @Suppress("UNUSED")
    private val clockObserver = IamHelper.appScope().launch(Dispatchers.Main) {
        // The block has no suspension point, so collectLatest never cancels it partway through.
        IamHelper.tickFlow().collectLatest { tick ->
            screenStateMap.values.forEach { state ->
                if (state.state.isAtLeast(Lifecycle.State.RESUMED)) {
                    // Example: lastTick 1000, tick 1250, screen resumed, so elapsed grows by 250.
                    // Screens that are not resumed gain nothing.
                    state.elapsed = state.elapsed + (tick - state.lastTick)
                }
                // Updated for every screen, resumed or not, so time spent paused is never counted
                // once the screen resumes.
                state.lastTick = tick
            }

            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // Process-wide time grows only while the app process as a whole is resumed,
                // whatever state the single screens are in.
                elapsedTime.value += tick - lastTickTime
            }

            lastTickTime = tick
        }
    }

    /**
     * Holds at most one callback object per activity. The entry is added on create or start and
     * removed on destroy.
     */
    private val fragmentCallbacks = HashMap<FragmentActivity, FragmentCallbacks>()

    // Coroutine jobs and scopes for collecting messages
    private lateinit var collectScope: CoroutineScope
    /**
     * Replaced on every processMessages call, together with the jobs that collect these flows.
     */
    private var messageFlows : List<Flow<ParsedMessage>> = ArrayList()
    private var collectJobs  : List<Job>    = ArrayList()
    private var pendingMessages = ArrayList<InAppMessage>()

    @Suppress("DEPRECATION")
    override fun onEvent(
        key: String,
        segmentation: MutableMap<String, Any?>?,
        userDetails: UserDetails?,
        instant: Timing.EventTime,
        processedSegmentation: Boolean,
        isSystemEvent: Boolean
    ) {
        // A null segmentation is replaced with an empty map before the message is built.
        val segmentationOrEmpty = segmentation ?: HashMap()

        // Any exception from building or sending the message is printed and swallowed, so
        // reporting an event never throws to the caller.
        try {
            val message = InAppMessage(key, segmentationOrEmpty, userDetails)
            eventChannel.trySend(message)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ------------------------- screen state

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Every callback but the release of fragment callbacks on destroy does nothing while in-app
        // messaging is inactive. A screen created then has no entry, so its later transitions are
        // ignored.
        if (!IamHelper.isIamActive()) {
            return
        }
        // Replaces any earlier entry for this screen with a new state.
        IamHelper.screenFor(activity).onScreenCreated()
        (activity as? FragmentActivity)?.let {
            // Registration happens on both create and start, so an activity created before
            // messaging became active still gets fragment tracking. A duplicate is blocked by the
            // map check.
            registerFragmentCallbacks(it) // ignore savedInstanceState
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (!IamHelper.isIamActive()) {
            return
        }
        IamHelper.screenFor(activity).onScreenStarted()
        (activity as? FragmentActivity)?.let {
            registerFragmentCallbacks(it)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (!IamHelper.isIamActive()) {
            return
        }
        IamHelper.screenFor(activity).onScreenResumed()
    }

    override fun onActivityPaused(activity: Activity) {
        if (!IamHelper.isIamActive()) {
            return
        }
        IamHelper.screenFor(activity).onScreenPaused()
    }

    override fun onActivityStopped(activity: Activity) {
        if (!IamHelper.isIamActive()) {
            return
        }
        IamHelper.screenFor(activity).onScreenStopped()
    }

    /**
     * Does nothing, whether messaging is active or not.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (!IamHelper.isIamActive()) {
            return
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Fragment callbacks registered while messaging was active are released even if it is
        // inactive now, so the map does not keep the destroyed activity.
        (activity as? FragmentActivity)?.let {
            unregisterFragmentCallbacks(it)
        }
        if (!IamHelper.isIamActive()) {
            return
        }
        IamHelper.screenFor(activity).onScreenDestroyed()
    }

    private fun Screen.onScreenCreated() {
        // Assigning a new ScreenState drops any elapsed time and screen data stored for the screen
        // before.
        screenStateMap[this] = ScreenState(state = Lifecycle.State.CREATED)
        SdkCore.getInstance()?.logger?.debug( "<MInAppFlows> onCreated $name")
    }

    private fun Screen.onScreenStarted() {
        // A screen with no entry is left untracked. Every transition but create acts only on an
        // existing entry.
        screenStateMap[this]?.state = Lifecycle.State.STARTED
        SdkCore.getInstance()?.logger?.debug( "<MInAppFlows> onStarted $name")
    }

    private fun Screen.onScreenResumed() {
        screenStateMap[this]?.let { state ->
            state.lastTick = TimeUtils.now()
            state.state = Lifecycle.State.RESUMED

            // Every parsed message is passed to MessageProcessor again on each resume of a tracked
            // screen.
            iamModule.parsedMessages.forEach { (_, msg) ->
                MessageProcessor.process(msg)
                screenRegistry.register(null)
            }
        }

        SdkCore.getInstance()?.logger?.debug( "<MInAppFlows> onResumed $name")
    }

    private fun Screen.onScreenPaused() {
        // Pause and stop step back through the androidx states: pause returns to STARTED, and stop
        // returns to CREATED.
        screenStateMap[this]?.state = Lifecycle.State.STARTED
        SdkCore.getInstance()?.logger?.debug( "<MInAppFlows> onPaused $name")
    }

    private fun Screen.onScreenStopped() {
        screenStateMap[this]?.state = Lifecycle.State.CREATED
        SdkCore.getInstance()?.logger?.debug( "<MInAppFlows> onStopped $name")
    }

    private fun Screen.onScreenDestroyed() {
        // Removing the entry discards its elapsed time, so a later create starts again from a new
        // state.
        screenStateMap.remove(this)
        SdkCore.getInstance()?.logger?.debug("<MInAppFlows> onDestroyed ${name}")
    }

    private fun Screen.updateScreenData(screenData: Map<String, Any>?) {
        // Data given for a screen with no entry is dropped. Passing null clears the stored data.
        screenStateMap[this]?.screenData = screenData

        SdkCore.getInstance()?.logger?.debug("<MInAppFlows> updateScreenData $name")
    }

    fun setActivityScreenData(activity: Activity, screenData: Map<String, Any>?) {
        IamHelper.screenFor(activity).updateScreenData(screenData)
    }

    fun setFragmentScreenData(f: Fragment, screenData: Map<String, Any>?) {
        IamHelper.screenFor(f).updateScreenData(screenData)
    }

    @JvmOverloads
    fun navigateToCustomScreen(customScreen: String, screenData: Map<String, Any>? = null) {
        val screen = IamHelper.screenFor(customScreen)

        SdkCore.getInstance()?.logger?.debug("<MInAppFlows> custom navigation to $screen")

        // Unregister all custom screens
        for (key in screenStateMap.keys.toTypedArray()) {
            // Every named screen is taken down, including the target if it is already present.
            // Navigating to the same custom screen again therefore restarts its elapsed time.
            if (key.type == ScreenType.NamedScreen) {
                key.onScreenPaused()
                key.onScreenStopped()
                key.onScreenDestroyed()
            }
        }

        // Should be always empty
        if (screenStateMap[screen] == null) {
            // This path does not check isIamActive, so custom screens are tracked even while
            // messaging is inactive.
            screen.onScreenCreated()
        }

        // Start and resume each run only if the screen has not yet reached that state, which gives
        // the same order as a real screen: created, then started, then resumed.
        screenStateMap[screen]?.let { state ->
            if (!state.state.isAtLeast(Lifecycle.State.STARTED)) {
                screen.onScreenStarted()
            }
        }

        screenStateMap[screen]?.let { state ->
            if (!state.state.isAtLeast(Lifecycle.State.RESUMED)) {
                screen.onScreenResumed()
            }
        }

        // The data is stored last, after the resume has already passed every message to
        // MessageProcessor. A screen message that needs this data can match only on a later tick.
        screen.updateScreenData(screenData)
    }

    fun setCustomScreenData(customScreen: String, screenData: Map<String, Any>?) {
        IamHelper.screenFor(customScreen).updateScreenData(screenData)
    }

    // ------------------- fragment lifecycle

    private inner class FragmentCallbacks : FragmentManager.FragmentLifecycleCallbacks() {
        /**
         * Fragment screens follow the fragment's view, not the fragment itself. They are created
         * when the view is created and removed when the view is destroyed.
         */
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            if (!IamHelper.isIamActive()) {
                return
            }
            IamHelper.screenFor(f).onScreenCreated()
        }

        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
            if (!IamHelper.isIamActive()) {
                return
            }
            IamHelper.screenFor(f).onScreenStarted()
        }

        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            if (!IamHelper.isIamActive()) {
                return
            }
            IamHelper.screenFor(f).onScreenResumed()
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            if (!IamHelper.isIamActive()) {
                return
            }
            IamHelper.screenFor(f).onScreenPaused()
        }

        override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
            if (!IamHelper.isIamActive()) {
                return
            }
            IamHelper.screenFor(f).onScreenStopped()
        }

        override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
            if (!IamHelper.isIamActive()) {
                return
            }
            IamHelper.screenFor(f).onScreenDestroyed()
        }
    }

    /**
     * Passing true also reports child fragments nested at any depth under this activity's fragment
     * manager.
     */
    private fun registerFragmentCallbacks(activity: FragmentActivity) {
        if (!fragmentCallbacks.containsKey(activity)) {
            val cb = FragmentCallbacks()

            fragmentCallbacks[activity] = cb
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(cb, true)
        }
    }

    private fun unregisterFragmentCallbacks(activity: FragmentActivity) {
        val cb = fragmentCallbacks.remove(activity)
        if (cb != null) {
            activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(cb)
        }
    }

    // ---------------------------- Flows

    // An event message emits on each matching event; a screen message emits once, when a screen
    // of its name is resumed for its delay and holds its screen data. Others have no flow.
    private fun createMessageFlow(message: ParsedMessage) : Flow<ParsedMessage>? {
        // A message with an event is treated as an event message even if it also names a screen.
        // It emits on every event whose key matches, with no limit.
        message.event?.let { event ->
            return messageEvents.filter { it.key == event }.map { message }
        }
        message.screen?.let { screen ->
            return IamHelper.tickFlow()
                .filter {
                    // Runs on each tick. Any tracked screen whose name matches can satisfy the
                    // check.
                    screenStateMap.any { (key, state) ->
                        key.name == screen
                                && state.state.isAtLeast(Lifecycle.State.RESUMED)
                                && state.elapsed >= message.delay
                                && message.screenData.all { (name, value) -> state.screenData?.get(name) == value }
                    }
                }
                .take(1)
                .map { message }
        }
        // A message with neither an event nor a screen gets no flow and is later filtered out.
        return null
    }

    fun processMessages() {
        SdkCore.getInstance()?.logger?.info("<MInAppFlows> start processing messages ${iamModule.parsedMessages}")

        if (iamModule.parsedMessages.isEmpty()) {
            // Reports whether any parsed messages exist before the flows are rebuilt.
            IamHelper.onNoMessages()
        } else {
            IamHelper.onMessages()
        }

        // Cancels the old collectors first, so flows for earlier messages stop before the new ones
        // start.
        collectJobs.forEach { it.cancel() }
        if (::collectScope.isInitialized) {
            collectScope.cancel()
        }

        // With a SupervisorJob, one collector that fails does not cancel the others.
        collectScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        messageFlows = iamModule.parsedMessages
                            .map { (_, message) ->
                                MessageProcessor.process(message)
                                // Each message goes to MessageProcessor once while the flows are
                                // built, whether or not it gets a flow.
                                createMessageFlow(message)
                            }
                            .filterNotNull()
        collectJobs = messageFlows.map {
            collectScope.launch(Dispatchers.Main) {
                // Every value a flow emits is passed to MessageProcessor again.
                it.collectLatest {
                    MessageProcessor.process(it)
                }
            }
        }
    }
}
