/*
 * Decides which stored, enabled automations should fire and runs their actions, posting a
 * notification or setting the media volume. Named triggers enter through processEvent, and the
 * worker's timed battery and daily-time checks enter through processPeriodic. Both paths go
 * through runIfAllowed, which applies a short debounce and the optional battery condition, then
 * calls execute. It then writes a run-log row and stamps lastRunAt in the database. That stored
 * lastRunAt is the only state shared across calls, and it drives the debounce, the battery
 * cooldown and the once-per-day rule.
 */
package il.co.cydavel.droidpilot.engine

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import il.co.cydavel.droidpilot.data.AppDatabase
import il.co.cydavel.droidpilot.data.AutomationEntity
import il.co.cydavel.droidpilot.data.RunLogEntity
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.abs

object AutomationEngine {

    private const val CHANNEL_ID = "droidpilot_automation_events"

    suspend fun processEvent(context: Context, trigger: String) {
        // The battery level is read again for each matching automation rather than once per event.
        AppDatabase.get(context).automations().enabled()
            .filter { it.triggerType == trigger }
            .forEach { runIfAllowed(context, it, batteryPercent(context)) }
    }

    suspend fun processPeriodic(context: Context, battery: Int) {
        val now = LocalDateTime.now()
        AppDatabase.get(context).automations().enabled().forEach { item ->
            val shouldRun = when (item.triggerType) {
                "battery_below" -> {
                    // An unknown battery reading of -1 falls outside the range and never fires.
                    // For example, with a threshold of 20, a battery at 15% and a last run 40
                    // minutes ago, this passes because 40 is at least 30.
                    battery in 0..item.batteryThreshold &&
                        System.currentTimeMillis() - item.lastRunAt >= 30 * 60_000L
                }

                "daily_time" -> {
                    // Minutes since midnight, matched within a 17-minute tolerance
                    val target = item.triggerHour * 60 + item.triggerMinute
                    // With a target of 08:00 (480) and a current time of 08:10 (490), the gap is
                    // 10, so it matches, provided nothing has already run today.
                    val current = now.hour * 60 + now.minute
                    abs(current - target) <= 17 && !alreadyRanToday(item.lastRunAt)
                }

                else -> false
            }
            // The battery value passed on is the worker's reading, not a fresh one.
            if (shouldRun) runIfAllowed(context, item, battery)
        }
    }

    private suspend fun runIfAllowed(context: Context, item: AutomationEntity, battery: Int) {
        val now = System.currentTimeMillis()
        // A run within 20 seconds of the last one is dropped silently, with no log row and no
        // timestamp change.
        if (now - item.lastRunAt < 20_000L) return
        // An unknown battery reading of -1 counts as unmet, and the level must be strictly above
        // the value. Because lastRunAt is left unchanged here, a later pass can try again.
        if (item.conditionType == "battery_above" && (battery < 0 || battery <= item.conditionValue)) {
            AppDatabase.get(context).runLog().insert(
                RunLogEntity(
                    automationId = item.id,
                    automationName = item.name,
                    success = false,
                    message = "התנאי לא התקיים: הסוללה אינה מעל ${item.conditionValue}%"
                )
            )
            return
        }

        val result = execute(context, item)
        // lastRunAt is stamped whether the action succeeded or failed. It uses the time captured
        // before execute, and copy keeps every other field as stored.
        AppDatabase.get(context).automations().update(item.copy(lastRunAt = now))
        AppDatabase.get(context).runLog().insert(
            RunLogEntity(
                automationId = item.id,
                automationName = item.name,
                success = result.first,
                message = result.second
            )
        )
    }

    /**
     * Returns a success flag and a user-facing message; any action type not listed fails without
     * side effects.
     */
    private fun execute(context: Context, item: AutomationEntity): Pair<Boolean, String> =
        when (item.actionType) {
            "notification" -> postNotification(context, item)
            "media_volume" -> setMediaVolume(context, item.actionValue)
            else -> false to "הפעולה אינה נתמכת"
        }

    private fun postNotification(context: Context, item: AutomationEntity): Pair<Boolean, String> {
        // The runtime notification permission exists only from API 33 on, so older versions skip
        // this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false to "לא ניתנה הרשאת התראות"
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs on every post; creating a channel whose id already exists does not add a
        // second one.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "DroidPilot", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setContentTitle(item.name)
            .setContentText(item.actionValue.ifBlank { "האוטומציה הופעלה" })
            .setAutoCancel(true)
            .build()
        return try {
            // The automation id serves as the notification id, so each automation replaces its own
            // previous notification.
            manager.notify(item.id.toInt(), notification)
            true to "ההתראה הוצגה"
        } catch (e: SecurityException) {
            false to "המערכת חסמה הצגת התראה"
        }
    }

    @Suppress("DEPRECATION")
    private fun setMediaVolume(context: Context, raw: String): Pair<Boolean, String> =
        try {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Non-numeric text throws here and ends in the failure branch. For example, with a
            // maximum of 15 and 50%, the level becomes 15*50/100 = 7, truncated by integer
            // division.
            val percent = raw.toInt().coerceIn(0, 100)
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, max * percent / 100, 0)
            true to "עוצמת המדיה הוגדרה ל־$percent%"
        } catch (e: Exception) {
            false to "לא ניתן לשנות את עוצמת המדיה במכשיר"
        }

    @Suppress("DEPRECATION")
    private fun batteryPercent(context: Context): Int {
        // Reads the sticky battery broadcast; -1 when unavailable
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // For example, a level of 45 on a scale of 50 gives 90. A missing or negative level, or a
        // zero scale, yields -1.
        return if (level >= 0 && scale > 0) level * 100 / scale else -1
    }

    /**
     * A timestamp of 0 means the automation has never run. Otherwise its date in the device's time
     * zone is compared with today's date.
     */
    private fun alreadyRanToday(timestamp: Long): Boolean =
        timestamp > 0 && Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()
}
