/*
 * Robolectric tests that drive In-App Messaging through the shared SDK core by setting messages,
 * recording events, moving activities, fragments and named screens through their lifecycles, and
 * advancing the main looper's clock. A show is counted by the exact log line MessageProcessor
 * writes under the SDK tag. Each check compares against a count taken just before the step under
 * test.
 */
package selrevia.internal

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import selrevia.internal.inappmessaging.model.message.ParsedMessage
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ModuleIAMFlowsTest {

    /**
     * A plain view lets the fragment reach the resumed state, and its simple name TestFragment is
     * what screen messages target.
     */
    class TestFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            View(inflater.context)
    }

    /**
     * JUnit builds a new test instance per test, so each test starts a fresh core that becomes the
     * instance MessageProcessor reads.
     */
    private val core = SdkCore.init(RuntimeEnvironment.getApplication())

    private fun shows(id: String) =
        ShadowLog.getLogsForTag(SdkCore.TAG).count { it.msg == "<MessageProcessor> show $id" }

    /**
     * Runs main-looper work due within the given time while advancing the fake clock; idle(0) runs
     * only work already due.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun resumedActivityWith(fragment: Fragment): FragmentActivity {
        val activity = buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    private fun activityDestroyedAfterMessagingStopped(): WeakReference<FragmentActivity> {
        val controller = buildActivity(FragmentActivity::class.java).setup()
        // Messages are emptied before teardown, so the weak reference tests an activity destroyed
        // after messaging stopped.
        core.iam.setMessages(emptyList())
        controller.pause().stop().destroy()
        return WeakReference(controller.get())
    }

    @Test
    fun recordedEventShowsItsMessageOncePerReport() {
        core.iam.setMessages(listOf(ParsedMessage("sale", "Sale today", event = "purchase"), ParsedMessage("plain", "Plain")))
        // Lets work started by setMessages run before the baseline count.
        idle(0)
        val before = shows("sale")

        core.events.recordEvent("purchase")
        idle(0)
        core.events.recordEvent("purchase", mutableMapOf("item" to "book"))
        idle(0)
        core.events.recordEvent("search")
        idle(0)

        // Two purchase reports, with and without segmentation, give two shows; search matches no
        // message.
        assertEquals(before + 2, shows("sale"))
        assertEquals("Sale today", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun activityMessageShowsAfterItsDelayWhileResumed() {
        core.iam.setMessages(emptyList())
        buildActivity(FragmentActivity::class.java).setup()
        // With no messages, creating an activity is expected to log nothing naming it.
        assertTrue(ShadowLog.getLogsForTag(SdkCore.TAG).none { it.msg.contains("FragmentActivity") })

        core.iam.setMessages(listOf(ParsedMessage("welcome", "Welcome", screen = "FragmentActivity", delay = 3000)))
        val controller = buildActivity(FragmentActivity::class.java).setup()
        idle(2000)
        controller.pause()
        val paused = shows("welcome")
        idle(5000)
        assertEquals(paused, shows("welcome"))

        controller.resume()
        val resumed = shows("welcome")
        idle(2000)
        // Resumed time adds up across the pause: 2000 ms before it plus 1000 ms after resuming
        // reaches the 3000 ms delay, while the 5000 ms paused counts for nothing.
        assertEquals(resumed + 1, shows("welcome"))
        idle(5000)
        // A screen message shows only once, however long the screen stays resumed.
        assertEquals(resumed + 1, shows("welcome"))

        val destroyed = activityDestroyedAfterMessagingStopped()
        System.gc()
        // Expects nothing to keep the destroyed activity reachable after garbage collection.
        assertNull(destroyed.get())
    }

    @Test
    fun fragmentMessageShowsAfterItsDelay() {
        core.iam.setMessages(listOf(ParsedMessage("tip", "Tip", screen = "TestFragment", delay = 2000)))
        resumedActivityWith(TestFragment())
        val before = shows("tip")

        idle(1000)
        assertEquals(before, shows("tip"))
        idle(2000)
        // At 1000 ms the 2000 ms delay is not yet reached; by 3000 ms the message has shown once.
        assertEquals(before + 1, shows("tip"))
    }

    @Test
    fun customScreensFollowNavigationAndData() {
        core.iam.setMessages(listOf(
            ParsedMessage("later", "Later", screen = "Home", delay = 3000),
            ParsedMessage("offer", "Offer", screen = "Cart", screenData = mapOf("items" to 3))))
        core.iam.flows.navigateToCustomScreen("Home")
        idle(1000)
        core.iam.flows.navigateToCustomScreen("Cart", mapOf("items" to 1))
        val later = shows("later")
        val offer = shows("offer")

        idle(5000)
        // Home was left after 1000 of its 3000 ms, and Cart's items is 1 rather than the required
        // 3.
        assertEquals(later, shows("later"))
        assertEquals(offer, shows("offer"))

        core.iam.flows.setCustomScreenData("Cart", mapOf("items" to 3))
        idle(1000)
        // Once Cart's data matches, offer is expected within 1000 ms.
        assertEquals(offer + 1, shows("offer"))
    }

    @Test
    fun activityAndFragmentScreenDataFeedTheDataCondition() {
        core.iam.setMessages(listOf(
            ParsedMessage("vip", "VIP", screen = "FragmentActivity", screenData = mapOf("tier" to "gold")),
            ParsedMessage("hint", "Hint", screen = "TestFragment", screenData = mapOf("step" to 2))))
        val fragment = TestFragment()
        val activity = resumedActivityWith(fragment)
        val vip = shows("vip")
        val hint = shows("hint")

        idle(2000)
        // Neither message has a delay, but both need screen data their screens lack.
        assertEquals(vip, shows("vip"))
        assertEquals(hint, shows("hint"))

        core.iam.flows.setActivityScreenData(activity, mapOf("tier" to "gold"))
        core.iam.flows.setFragmentScreenData(fragment, mapOf("step" to 2))
        idle(1000)
        assertEquals(vip + 1, shows("vip"))
        assertEquals(hint + 1, shows("hint"))
    }

    @Test
    fun settingMessagesAgainCancelsEarlierCollectors() {
        val message = ParsedMessage("sale", "Sale", event = "purchase")
        core.iam.setMessages(listOf(message))
        idle(0)
        core.iam.setMessages(listOf(message))
        idle(0)
        val before = shows("sale")

        core.events.recordEvent("purchase")
        idle(0)
        // One report gives one show, so nothing from the first setMessages still reacts.
        assertEquals(before + 1, shows("sale"))
    }
}
