/*
 * Works the rule editor and the list's per-row controls through the views that the activity draws.
 * Tests fill the six EditTexts and two spinners by position, save, and then compare the stored
 * rows. They also check that a switch toggles enabled and reorders the list, that duplicating
 * resets lastRunAt and that deleting removes the copy.
 */
package il.co.cydavel.droidpilot

import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import il.co.cydavel.droidpilot.data.AutomationEntity
import il.co.cydavel.droidpilot.ui.MainActivity
import il.co.cydavel.droidpilot.util.AutomationText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RuleEditingTest : AppTestBase() {
    /**
     * Holds only the fields that AutomationEntity needs, so every other field takes its default.
     */
    private fun rule(name: String) = AutomationEntity(name = name, triggerType = "power_connected", actionType = "notification")

    /** Fields in order: name, hour, minute, threshold, condition value, action value. */
    private fun MainActivity.editor() = eventually { views<EditText>().takeIf { it.size == 6 } }

    @Test
    fun aNewDailyRuleFromTheEditorIsStoredAndListed() {
        val activity = start()
        shadowOf(activity).clickMenuItem(0)
        val fields = activity.editor()
        // The threshold is left empty, so the new rule keeps the entity's default.
        listOf("בוקר", "7", "5", "", "30", "קום").forEachIndexed { i, value -> fields[i].setText(value) }
        // In the trigger spinner, index 3 is daily_time; in the condition spinner, index 1 is
        // battery_above.
        activity.views<Spinner>()[0].setSelection(3)
        activity.views<Spinner>()[1].setSelection(1)
        activity.click("שמירה")

        val saved = eventually { rules().singleOrNull() }
        // The 20 is the default threshold that the empty field left in place.
        assertEquals(listOf("daily_time", 7, 5, 20, "battery_above", 30, "notification", "קום"), saved.run { listOf(triggerType, triggerHour, triggerMinute, batteryThreshold, conditionType, conditionValue, actionType, actionValue) })
        // Saving returns to the list, which shows the new rule's summary.
        eventually { activity.texts().takeIf { AutomationText.summary(saved) in it } }
    }

    @Test
    fun editingChangesTheStoredRowAndKeepsItsOtherFields() {
        // Threshold, accent, createdAt and lastRunAt are set to non-default values to check that
        // editing keeps them.
        insert(rule("ישן").copy(batteryThreshold = 35, accent = "#123456", createdAt = 1000, lastRunAt = 5000))
        val stored = rules().single()
        val activity = start()
        activity.click("עריכה")
        val fields = activity.editor()
        fields[0].setText("חדש")
        // A cleared number keeps the stored 35 rather than taking a default.
        fields[3].setText("")
        activity.views<Spinner>()[0].setSelection(2)
        activity.click("שמירה")

        // Compares the whole row, so any field other than name and trigger that changed would fail
        // the test.
        assertEquals(stored.copy(name = "חדש", triggerType = "battery_below"), eventually { rules().single().takeIf { it.name == "חדש" } })
    }

    @Test
    fun switchingARuleOffStoresItAndMovesItBelowTheEnabledOnes() {
        insert(rule("א"))
        insert(rule("ב"))
        val activity = start()
        // The first switch belongs to ב, the later insert, as the assertions below confirm.
        eventually { activity.views<Switch>().firstOrNull() }.isChecked = false

        eventually { activity.texts().takeIf { "אוטומציות פעילות: 1" in it } }
        assertEquals(false, rules().single { it.name == "ב" }.enabled)
        assertEquals(listOf("א", "ב"), activity.texts().filter { it == "א" || it == "ב" })
    }

    @Test
    fun duplicateAddsACopyAndDeleteRemovesIt() {
        insert(rule("מקור").copy(lastRunAt = 5000))
        val activity = start()
        activity.click("שכפול")
        eventually { activity.texts().takeIf { "מקור (עותק)" in it } }
        // The copy is listed first, with lastRunAt 0, and the original keeps 5000.
        assertEquals(listOf("מקור (עותק)" to 0L, "מקור" to 5000L), rules().map { it.name to it.lastRunAt })

        // Clicks the first delete button, which belongs to the copy because it is listed first, so
        // only the original remains.
        activity.click("מחיקה")
        assertEquals("מקור", eventually { rules().singleOrNull() }.name)
    }
}
