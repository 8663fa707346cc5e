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
    fun trigger(value: AutomationEntity): String = when (value.triggerType) {
        "power_connected" -> "כשמחברים את המכשיר למטען"
        "power_disconnected" -> "כשמנתקים את המכשיר מהמטען"
        "battery_below" -> "כשהסוללה יורדת מתחת ל־${value.batteryThreshold}%"
        "daily_time" -> String.format("כל יום בשעה %02d:%02d", value.triggerHour, value.triggerMinute)
        else -> "כאשר הטריגר מופעל"
    }
    fun action(value: AutomationEntity): String = when (value.actionType) {
        "notification" -> "הצגת התראה: ${value.actionValue}"
        "media_volume" -> "שינוי עוצמת המדיה ל־${value.actionValue}%"
        else -> "ביצוע פעולה"
    }
    fun summary(value: AutomationEntity): String {
        // Only battery_above adds a clause; any other conditionType is left out.
        val condition = if (value.conditionType == "battery_above") " ורק אם הסוללה מעל ${value.conditionValue}%" else ""
        return "${trigger(value)}$condition, ${action(value)}."
    }
}
