/*
 * Returns a one-time snapshot of all automations by taking the first value the observed stream
 * emits.
 */
package il.co.cydavel.droidpilot.ui

import il.co.cydavel.droidpilot.data.AutomationEntity
import kotlinx.coroutines.flow.first

suspend fun MainActivity.loadAutomations(): List<AutomationEntity> =
    database.automations().observeAll().first()
