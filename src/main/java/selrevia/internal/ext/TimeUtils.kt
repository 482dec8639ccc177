/*
 * Gives a monotonic millisecond clock counted since boot, including deep sleep.
 */
package selrevia.internal.ext

import android.os.SystemClock

internal object TimeUtils {
    fun now(): Long = SystemClock.elapsedRealtime()
}
