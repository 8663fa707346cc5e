/*
 * Runs one periodic pass. It reads the battery percentage from the sticky battery broadcast and
 * hands it to the engine's battery and daily-time checks. If anything throws, it asks WorkManager
 * to retry.
 */
package il.co.cydavel.droidpilot.engine

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class AutomationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    @Suppress("DEPRECATION")
    override suspend fun doWork(): Result =
        try {
            val intent = applicationContext.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
            // This is the same formula the engine uses. A value of -1 when the broadcast or level
            // is unavailable keeps battery-based triggers and conditions from firing.
            val percent = if (level >= 0 && scale > 0) level * 100 / scale else -1
            AutomationEngine.processPeriodic(applicationContext, percent)
            Result.success()
        } catch (e: Exception) {
            // Retry reschedules this attempt with WorkManager's backoff.
            Result.retry()
        }
}
