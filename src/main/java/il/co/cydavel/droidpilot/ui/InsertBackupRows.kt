/*
 * Inserts each JSON backup row as an automation, one insert per element, in array order.
 */
package il.co.cydavel.droidpilot.ui

import org.json.JSONArray

suspend fun MainActivity.insertBackupRows(rows: JSONArray) {
    // An empty array inserts nothing. Rows inserted before a failing one stay inserted.
    for (index in 0 until rows.length()) {
        database.automations().insert(automationFromJson(rows.getJSONObject(index)))
    }
}
