/*
 * The app's start: configures WorkManager on demand, schedules the periodic pass, and runs the
 * rules for plugging in and unplugging when the system sends those broadcasts.
 */
package il.co.cydavel.droidpilot

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.work.Configuration
import il.co.cydavel.droidpilot.engine.AutomationEngine
import il.co.cydavel.droidpilot.engine.AutomationScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class DroidPilotApp : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AutomationScheduler.ensureScheduled(this)
        // Power broadcasts reach only receivers registered at run time, not manifest ones.
        val filter = IntentFilter(Intent.ACTION_POWER_CONNECTED).apply { addAction(Intent.ACTION_POWER_DISCONNECTED) }
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val trigger = if (intent.action == Intent.ACTION_POWER_CONNECTED) "power_connected" else "power_disconnected"
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        AutomationEngine.processEvent(context, trigger)
                    } finally {
                        pending.finish()
                    }
                }
            }
        }, filter)
    }
}
