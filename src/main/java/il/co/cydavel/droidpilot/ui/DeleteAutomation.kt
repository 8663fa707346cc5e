/*
 * Deletes an automation from the database, then runs the refresh on the main dispatcher.
 */
package il.co.cydavel.droidpilot.ui

import il.co.cydavel.droidpilot.data.AutomationEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.deleteAutomation(item: AutomationEntity) {
    database.automations().delete(item)
    withContext(Dispatchers.Main) { refresh() }
}
