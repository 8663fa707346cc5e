/*
 * Tests the history screen and both backup directions through the activity's menu. A helper clicks
 * the menu item, takes the picker intent that was started and feeds a file URI back as the result.
 * The export is checked against a delete and re-import of the same file, comparing rows without id
 * and createdAt. Text that isn't JSON must raise the failure dialog and insert nothing.
 */
package il.co.cydavel.droidpilot

import android.app.Activity
import android.content.Intent
import android.net.Uri
import il.co.cydavel.droidpilot.data.AutomationEntity
import il.co.cydavel.droidpilot.data.RunLogEntity
import il.co.cydavel.droidpilot.ui.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryBackupTest : AppTestBase() {
    /** Picks [file] in the file picker that the menu item [id] opened with [action]. */
    private fun MainActivity.pick(id: Int, action: String, file: File) {
        // Clicking the menu item starts the picker request, which Robolectric records instead of
        // launching.
        shadowOf(this).clickMenuItem(id)
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        // RESULT_OK with a file URI goes through onActivityResult just as a real picker's answer
        // would.
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun historyListsRunsNewestFirstAndClearingEmptiesIt() {
        val now = System.currentTimeMillis()
        runBlocking {
            database.runLog().insert(RunLogEntity(automationId = 1, automationName = "ישנה", timestamp = now - 60_000, success = true, message = "ההתראה הוצגה"))
            // The newer row is a failure with its own message, so the order and the result text
            // can both be checked.
            database.runLog().insert(RunLogEntity(automationId = 2, automationName = "חדשה", timestamp = now - 1_000, success = false, message = "נכשל"))
        }
        val activity = start()
        shadowOf(activity).clickMenuItem(1)
        val rows = eventually { activity.texts().filter { it.startsWith("ישנה") || it.startsWith("חדשה") }.takeIf { it.size == 2 } }
        // A row reads as name, result and date, then the message on a new line.
        assertTrue(rows[0].startsWith("חדשה: נכשלה") && rows[0].endsWith("\nנכשל"))
        assertTrue(rows[1].startsWith("ישנה: הצליחה"))

        activity.click("ניקוי היסטוריה")
        eventually { activity.texts().takeIf { "אין עדיין הפעלות" in it } }
        assertTrue(log().isEmpty())
    }

    @Test
    fun anExportedBackupImportsTheSameRules() {
        insert(AutomationEntity(name = "א", triggerType = "daily_time", triggerHour = 6, actionType = "notification", actionValue = "בוקר"))
        insert(AutomationEntity(name = "ב", triggerType = "battery_below", actionType = "media_volume", actionValue = "20", enabled = false))
        val file = File(app.filesDir, "backup.json")
        val activity = start()
        activity.pick(2, Intent.ACTION_CREATE_DOCUMENT, file)
        // The export runs in a coroutine, so the test waits for its toast before reading the
        // file's source rows.
        eventually { ShadowToast.getTextOfLatestToast()?.takeIf { it == "הגיבוי נשמר" } }
        val exported = rules()
        // Deleting every row first means the two rows found afterwards can only come from the
        // file.
        runBlocking { exported.forEach { database.automations().delete(it) } }

        activity.pick(3, Intent.ACTION_OPEN_DOCUMENT, file)
        val imported = eventually { rules().takeIf { it.size == 2 } }
        // id and createdAt are not exported, so the comparison sets them aside.
        val kept = { rows: List<AutomationEntity> -> rows.map { it.copy(id = 0, createdAt = 0) }.toSet() }
        assertEquals(kept(exported), kept(imported))
    }

    @Test
    fun importingAFileThatIsNotABackupFailsAndInsertsNothing() {
        // Plain text is not a JSON array, so parsing throws inside the import's try.
        val file = File(app.filesDir, "notes.txt").apply { writeText("not a backup") }
        start().pick(3, Intent.ACTION_OPEN_DOCUMENT, file)
        val dialog = eventually { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals("ייבוא נכשל", shadowOf(dialog).title)
        // The parse fails before any row is inserted.
        assertTrue(rules().isEmpty())
    }
}
