/*
 * Renders an automation as a sentence: trigger and action phrases are picked by type string, with
 * generic fallbacks for unknown types, and summary joins them around an optional battery
 * condition.
 */
package il.co.cydavel.droidpilot.util

import il.co.cydavel.droidpilot.data.AutomationEntity

object AutomationText {
    /**
     * For daily_time, %02d pads both fields, so hour 7 minute 5 reads 07:05.
     */
    fun trigger(item: AutomationEntity): String = when (item.triggerType) {
        "power_connected" -> "כשמחברים את המכשיר למטען"
        "power_disconnected" -> "כשמנתקים את המכשיר מהמטען"
        "battery_below" -> "כשהסוללה יורדת מתחת ל־${item.batteryThreshold}%"
        "daily_time" -> String.format("כל יום בשעה %02d:%02d", item.triggerHour, item.triggerMinute)
        else -> "כאשר הטריגר מופעל"
    }
    fun action(item: AutomationEntity): String = when (item.actionType) {
        "notification" -> "הצגת התראה: ${item.actionValue}"
        "media_volume" -> "שינוי עוצמת המדיה ל־${item.actionValue}%"
        else -> "ביצוע פעולה"
    }
    fun summary(item: AutomationEntity): String {
        // Only battery_above adds a clause; any other conditionType is left out.
        val condition = if (item.conditionType == "battery_above") " ורק אם הסוללה מעל ${item.conditionValue}%" else ""
        return "${trigger(item)}$condition, ${action(item)}."
    }
}
