/*
 * Drives the automation engine in two ways: through one worker pass at a time and through direct
 * processEvent calls. It then checks the results in the run log, the rows' lastRunAt and the media
 * volume. The tests cover the battery_below cooldown, a daily_time rule that fires once near its
 * time, an unmet condition, actions that fail and the skip for a rule that ran moments ago.
 * Battery readings are sent as sticky broadcasts before each pass.
 */
package il.co.cydavel.droidpilot

import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import il.co.cydavel.droidpilot.data.AutomationEntity
import il.co.cydavel.droidpilot.engine.AutomationEngine
import il.co.cydavel.droidpilot.engine.AutomationWorker
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest : AppTestBase() {
    /**
     * Pairs each logged run's rule name with its message, so assertions compare both at once.
     */
    private fun runs() = log().map { it.automationName to it.message }

    /**
     * Sticky, so a later query of the battery state returns this level even though nothing was
     * registered when it was sent.
     */
    private fun battery(percent: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent))

    /** One periodic pass, as WorkManager runs the worker. */
    private fun pass() = assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder.from(app, AutomationWorker::class.java).build().doWork() })

    @Test
    fun batteryBelowRunsOnALowReadingOutsideItsCooldown() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        insert(AutomationEntity(name = "שקט", triggerType = "battery_below", actionType = "media_volume", actionValue = "40"))
        pass()
        // No battery level has been sent yet, so nothing runs.
        assertEquals(emptyList<Any>(), runs())

        battery(15)
        pass()
        assertEquals(listOf("שקט" to "עוצמת המדיה הוגדרה ל־40%"), runs())
        // The expected volume uses integer arithmetic; for example, a maximum of 15 gives 15 * 40
        // / 100 = 6.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        val ran = rules().single()
        // Moving the last run one minute earlier still leaves the rule inside its cooldown, so the
        // next pass adds no log row.
        runBlocking { database.automations().update(ran.copy(lastRunAt = ran.lastRunAt - 60_000)) }
        pass()
        assertEquals(1, log().size)
    }

    @Test
    fun dailyTimeRunsOnceADayNearItsTime() {
        val now = LocalDateTime.now()
        val midnight = now.toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val daily = AutomationEntity(name = "עכשיו", triggerType = "daily_time", triggerHour = now.hour, triggerMinute = now.minute, actionType = "media_volume", actionValue = "10")
        insert(daily)
        // lastRunAt at today's midnight marks this copy as already run today.
        insert(daily.copy(name = "כבר רצה", lastRunAt = midnight))
        // Twelve hours away, with % 24 wrapping past midnight, so the time never matches.
        insert(daily.copy(name = "רחוק", triggerHour = (now.hour + 12) % 24))
        pass()
        assertEquals(listOf("עכשיו"), log().map { it.automationName })
    }

    @Test
    fun unmetConditionsFailingActionsAndTheDebounce() {
        // 15% is below the 30% the condition requires.
        battery(15)
        val plugged = AutomationEntity(name = "תנאי", triggerType = "power_connected", conditionType = "battery_above", conditionValue = 30, actionType = "notification")
        insert(plugged)
        insert(plugged.copy(name = "התראה", conditionType = "none"))
        insert(plugged.copy(name = "עוצמה", conditionType = "none", actionType = "media_volume", actionValue = "חצי"))
        // Last ran five seconds ago, so the event skips it without a log row, which is why it is
        // missing from the expected set.
        insert(plugged.copy(name = "מוקדם", conditionType = "none", lastRunAt = System.currentTimeMillis() - 5_000))
        runBlocking { AutomationEngine.processEvent(app, "power_connected") }

        // The notification fails because this test grants no permission, and the volume fails
        // because its value is not a number.
        assertEquals(
            setOf("תנאי" to "התנאי לא התקיים: הסוללה אינה מעל 30%", "התראה" to "לא ניתנה הרשאת התראות", "עוצמה" to "לא ניתן לשנות את עוצמת המדיה במכשיר"),
            runs().toSet(),
        )
        // An unmet condition does not count as a run, so lastRunAt stays 0.
        assertEquals(0L, rules().single { it.name == "תנאי" }.lastRunAt)
    }
}
