/*
 * Starts the activity and the application under Robolectric and checks two paths. The first is
 * that stored rules are listed with the active count and that the periodic pass is enqueued just
 * once under its unique name. The second is that a power-connected broadcast runs only the rules
 * with that trigger, posting a notification and writing a run-log entry. Both tests read results
 * from the database and from shadows after polling with eventually, because the app does its work
 * in coroutines.
 */
package il.co.cydavel.droidpilot

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import il.co.cydavel.droidpilot.data.AutomationEntity
import il.co.cydavel.droidpilot.util.AutomationText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTestBase() {

    @Test
    fun startListsStoredRulesAndSchedulesThePeriodicPassOnce() {
        val off = AutomationEntity(name = "בוקר", triggerType = "daily_time", triggerHour = 7, triggerMinute = 5, actionType = "notification", actionValue = "קום", enabled = false)
        val on = AutomationEntity(name = "סוללה", triggerType = "battery_below", actionType = "media_volume", actionValue = "30")
        insert(on)
        insert(off)

        // The list is drawn asynchronously, so the test polls until the enabled rule's name
        // appears.
        val texts = start().let { activity -> eventually { activity.texts().takeIf { "סוללה" in it } } }

        // Only one of the two stored rules is enabled, so the header reads 1.
        assertEquals("אוטומציות פעילות: 1", texts.first { it.startsWith("אוטומציות") })
        // Enabled first, then disabled, each name followed by its summary.
        val onAt = texts.indexOf("סוללה")
        val offAt = texts.indexOf("בוקר")
        // The range check also fails when a name is missing, because indexOf returns -1.
        assertTrue(onAt in 0 until offAt)
        assertEquals(AutomationText.summary(on), texts[onAt + 1])
        // Hour 7 and minute 5 come out padded as 07:05 in the summary.
        assertEquals("כל יום בשעה 07:05, הצגת התראה: קום.", texts[offAt + 1])

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("droidpilot-local-engine").get()
        // A single entry in the unique work shows that the start did not enqueue the pass twice.
        assertEquals(1, work.size)
        assertEquals(WorkInfo.State.ENQUEUED, work[0].state)
    }

    @Test
    fun pluggingInRunsOnlyThePowerConnectedRules() {
        // Without this grant the notification action fails, as EngineTest shows.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val plugged = insert(AutomationEntity(name = "מטען", triggerType = "power_connected", actionType = "notification", actionValue = "מחובר"))
        insert(AutomationEntity(name = "ניתוק", triggerType = "power_disconnected", actionType = "notification"))

        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // The broadcast's handler runs on an IO coroutine, so the log is polled until a row
        // appears.
        val log = eventually { log().takeIf { it.isNotEmpty() } }

        assertEquals(listOf(plugged to true), log.map { it.automationId to it.success })
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(listOf("מחובר"), notifications.map { shadowOf(it).contentText.toString() })
        // The disconnect rule never ran, so its lastRunAt stays at the 0 it was inserted with.
        assertEquals(0L, rules().first { it.name == "ניתוק" }.lastRunAt)
    }
}
