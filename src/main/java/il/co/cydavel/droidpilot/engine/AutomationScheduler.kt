/*
 * Enqueues the background job that drives the engine's timed checks every 15 minutes. It uses one
 * unique name, so repeated calls never add a second job.
 */
package il.co.cydavel.droidpilot.engine

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object AutomationScheduler {
    private const val UNIQUE_NAME = "droidpilot-local-engine"

    fun ensureScheduled(context: Context) {
        val request = PeriodicWorkRequestBuilder<AutomationWorker>(15, TimeUnit.MINUTES).build()
        // KEEP leaves an existing job and its schedule untouched, so calling this on every app
        // start is harmless.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}
