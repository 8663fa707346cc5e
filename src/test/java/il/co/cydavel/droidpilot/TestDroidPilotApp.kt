/* The app as the tests start it, on WorkManager's test instance: its job stays enqueued and never runs beside a test. */
package il.co.cydavel.droidpilot

import androidx.work.testing.WorkManagerTestInitHelper

class TestDroidPilotApp : DroidPilotApp() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this, workManagerConfiguration)
        super.onCreate()
    }
}
