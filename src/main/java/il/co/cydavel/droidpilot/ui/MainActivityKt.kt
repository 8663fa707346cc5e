/*
 * Turns imported JSON into an automation record and gives MainActivity helpers to snapshot the run
 * log and close a save.
 */
package il.co.cydavel.droidpilot.ui

import il.co.cydavel.droidpilot.data.AutomationEntity
import il.co.cydavel.droidpilot.data.RunLogEntity
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Absent keys fall back to defaults instead of throwing, so an empty object yields an enabled
 * power_connected notification automation with time 22:00.
 */
internal fun automationFromJson(json: JSONObject): AutomationEntity = AutomationEntity(
    name = json.optString("name", "אוטומציה מיובאת"),
    triggerType = json.optString("triggerType", "power_connected"),
    triggerHour = json.optInt("triggerHour", 22),
    triggerMinute = json.optInt("triggerMinute", 0),
    batteryThreshold = json.optInt("batteryThreshold", 20),
    conditionType = json.optString("conditionType", "none"),
    conditionValue = json.optInt("conditionValue", 0),
    actionType = json.optString("actionType", "notification"),
    actionValue = json.optString("actionValue", ""),
    enabled = json.optBoolean("enabled", true),
    accent = json.optString("accent", "#12645B")
)
/**
 * first() takes one emission of the flow and cancels collection, returning a snapshot.
 */
suspend fun MainActivity.recentRunLog(): List<RunLogEntity> = database.runLog().observeRecent().first()
fun MainActivity.finishAutomationSave() { screen = "automations"; refresh(); toast("האוטומציה נשמרה") }
