/*
 * Saves an automation's enabled flag by updating a copy of the entity, then refreshes the screen.
 */
package il.co.cydavel.droidpilot.ui

import il.co.cydavel.droidpilot.data.AutomationEntity

suspend fun MainActivity.setAutomationEnabled(item: AutomationEntity, checked: Boolean) {
    database.automations().update(item.copy(enabled = checked))
    refresh()
}
