/*
 * The app's one activity. It draws the current screen (the automations list, the rule editor or
 * the run history) in code from the database, and runs backup export and import through the
 * system's file picker.
 */
package il.co.cydavel.droidpilot.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import il.co.cydavel.droidpilot.data.AppDatabase
import il.co.cydavel.droidpilot.data.AutomationEntity
import il.co.cydavel.droidpilot.data.RunLogEntity
import il.co.cydavel.droidpilot.util.AutomationText
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Draws every screen in code into the single vertical LinearLayout root, rebuilding it from
 * scratch on each refresh. The screen and editingId fields choose what refresh loads. Database
 * reads and writes are suspend calls launched in scope, and the views are rebuilt only after those
 * calls return.
 */
class MainActivity : Activity() {

    /**
     * lazy delays the database lookup until first use, which comes after the activity has its
     * context. The property is public so the extension functions at the end of the file can reach
     * it.
     */
    val database by lazy { AppDatabase.get(this) }

    /** "automations" (the list), "editor" or "history". */
    var screen = "automations"

    /** The row the editor changes; 0 for a new rule. */
    private var editingId = 0L
    /**
     * Every coroutine this activity starts, whether a redraw, a save, a toggle or a backup, runs
     * in this scope, so onDestroy can stop them all at once.
     */
    private val scope = MainScope()
    /**
     * Holds the latest redraw so that refresh can cancel it before starting another, which keeps a
     * slow load from drawing over a newer screen.
     */
    private var drawing: Job? = null
    private lateinit var root: LinearLayout

    /**
     * Each pair maps the key stored in the row to the label the spinner shows. Save reads the key
     * back by spinner position, so the order of this list is the order shown in the spinner.
     */
    private val triggers = listOf(
        "power_connected" to "חיבור למטען",
        "power_disconnected" to "ניתוק מהמטען",
        "battery_below" to "סוללה מתחת לסף",
        "daily_time" to "כל יום בשעה",
    )
    private val conditions = listOf("none" to "ללא תנאי", "battery_above" to "רק אם הסוללה מעל")
    private val actions = listOf("notification" to "התראה", "media_volume" to "עוצמת מדיה")

    /**
     * Draws nothing itself. It builds the scrolling root and then relies on refresh to fill it
     * with the screen that the screen field names, which is the list on first start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The engine's notification action needs this permission from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Padding is given in pixels, not dp.
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(16, 16, 16, 16) }
        // ScrollView can hold only one child, so every screen is drawn into root rather than into
        // the ScrollView.
        setContentView(ScrollView(this).apply { addView(root) })
        refresh()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Redraws the current screen from the database, in place of a redraw still loading. */
    fun refresh() {
        // Cancelling here and checking with ensureActive inside the launch means that only the
        // newest refresh clears and redraws root.
        drawing?.cancel()
        drawing = scope.launch {
            // The else branch covers both "automations" and any unknown value, so a bad screen
            // name falls back to the list.
            when (screen) {
                "editor" -> showEditor(if (editingId == 0L) null else database.automations().get(editingId))
                // first() can return its value after this redraw was cancelled, so check before drawing.
                "history" -> recentRunLog().let { ensureActive(); showHistory(it) }
                else -> loadAutomations().let { val active = database.automations().observeActiveCount().first(); ensureActive(); showAutomations(it, active) }
            }
        }
    }

    /**
     * Returns Unit, so it can serve as the last expression of a block.
     */
    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    fun showInfo(title: String, message: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("אישור", null).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // A menu item's id is its index: 0 opens the editor, 1 the history, and 2 and 3 equal
        // EXPORT and IMPORT, which onOptionsItemSelected and onActivityResult compare against.
        listOf("אוטומציה חדשה", "היסטוריה", "ייצוא גיבוי", "ייבוא גיבוי").forEachIndexed { id, title -> menu.add(0, id, id, title) }
        return true
    }

    /**
     * Suppresses the deprecation warning for startActivityForResult, which both picker requests
     * use.
     */
    @Suppress("DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // open's id defaults to 0, so the editor starts on a blank new rule.
            0 -> open("editor")
            1 -> open("history")
            // The request code is the same constant as the menu id, which lets onActivityResult
            // tell an export result from an import result.
            EXPORT -> startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, "droidpilot-backup.json"),
                EXPORT,
            )
            IMPORT -> startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"),
                IMPORT,
            )
        }
        return true
    }

    @Deprecated("Activity results come back here from startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker and a result with no URI both leave without writing or reading
        // anything.
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) return
        scope.launch {
            if (requestCode == EXPORT) {
                // Only the fields that a user edits are written, along with enabled and accent.
                // id, createdAt and lastRunAt are left out, so a backup never carries them.
                val rows = JSONArray()
                loadAutomations().forEach {
                    rows.put(
                        JSONObject().put("name", it.name).put("triggerType", it.triggerType)
                            .put("triggerHour", it.triggerHour).put("triggerMinute", it.triggerMinute)
                            .put("batteryThreshold", it.batteryThreshold).put("conditionType", it.conditionType)
                            .put("conditionValue", it.conditionValue).put("actionType", it.actionType)
                            .put("actionValue", it.actionValue).put("enabled", it.enabled).put("accent", it.accent)
                    )
                }
                // Kotlin's toByteArray encodes as UTF-8, which readText on the import side also
                // assumes, so Hebrew names survive the round trip.
                withContext(Dispatchers.IO) { contentResolver.openOutputStream(uri)!!.use { it.write(rows.toString().toByteArray()) } }
                onBackupExported()
            } else if (requestCode == IMPORT) {
                // Reading the file and parsing it both sit inside the try. Text that is not a JSON
                // array, for example "not a backup", makes JSONArray throw and sends the error to
                // onImportFailed.
                try {
                    val text = withContext(Dispatchers.IO) { contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() } }
                    insertBackupRows(JSONArray(text))
                    onBackupImported()
                } catch (e: Exception) {
                    onImportFailed(e)
                }
            }
        }
    }

    /**
     * Setting screen and editingId before refresh decides what gets loaded. Any call without an id
     * resets editingId to 0, so the editor opens a new rule.
     */
    private fun open(next: String, id: Long = 0L) {
        screen = next
        editingId = id
        refresh()
    }

    /**
     * active comes from a separate count query rather than from items, so the header shows what
     * that query reports.
     */
    private fun showAutomations(items: List<AutomationEntity>, active: Int) {
        root.removeAllViews()
        label("אוטומציות פעילות: $active")
        if (items.isEmpty()) label("אין עדיין אוטומציות. הוסיפו אחת מהתפריט.")
        // item.accent must be a color string that Color.parseColor accepts, such as "#12645B". Any
        // other value makes that call throw while the list is drawn.
        items.forEach { item ->
            label(item.name).setTextColor(Color.parseColor(item.accent))
            label(AutomationText.summary(item))
            // Only the toggle is written here. The list is redrawn after that by whatever the
            // toggle call does next.
            root.addView(Switch(this).apply {
                text = "פעילה"
                isChecked = item.enabled
                // The listener is attached after isChecked is set, so drawing the initial state
                // doesn't write anything.
                setOnCheckedChangeListener { _, checked -> scope.launch { setAutomationEnabled(item, checked) } }
            })
            val row = LinearLayout(this).also { root.addView(it) }
            button("עריכה", row) { open("editor", item.id) }
            button("שכפול", row) {
                scope.launch {
                    // id = 0 marks the copy as new, the same test the save at the end of the
                    // editor uses. lastRunAt is reset to 0, so the copy starts as never run, while
                    // the original keeps its own value.
                    database.automations().insert(item.copy(id = 0, name = item.name + " (עותק)", lastRunAt = 0))
                    onDuplicated()
                }
            }
            button("מחיקה", row) { scope.launch { deleteAutomation(item) } }
        }
    }

    private fun showEditor(stored: AutomationEntity?) {
        // Empty or non-numeric numbers keep the values of the stored row, or the entity's defaults.
        val base = stored ?: AutomationEntity(name = "", triggerType = "power_connected", actionType = "notification")
        root.removeAllViews()
        val name = field("שם", base.name, false)
        val trigger = choice(triggers, base.triggerType)
        val hour = field("שעה", "${base.triggerHour}", true)
        val minute = field("דקה", "${base.triggerMinute}", true)
        val threshold = field("סף הסוללה %", "${base.batteryThreshold}", true)
        val condition = choice(conditions, base.conditionType)
        val conditionValue = field("ערך התנאי %", "${base.conditionValue}", true)
        val action = choice(actions, base.actionType)
        val actionValue = field("טקסט ההתראה או אחוז העוצמה", base.actionValue, false)
        button("שמירה", root) {
            // copy starts from base, so fields the editor doesn't show (id, enabled, accent,
            // createdAt, lastRunAt) keep their stored values. For example, a stored threshold of
            // 35 with its field cleared is saved as 35.
            val item = base.copy(
                name = name.text.toString(),
                triggerType = triggers[trigger.selectedItemPosition].first,
                triggerHour = hour.text.toString().toIntOrNull() ?: base.triggerHour,
                triggerMinute = minute.text.toString().toIntOrNull() ?: base.triggerMinute,
                batteryThreshold = threshold.text.toString().toIntOrNull() ?: base.batteryThreshold,
                conditionType = conditions[condition.selectedItemPosition].first,
                conditionValue = conditionValue.text.toString().toIntOrNull() ?: base.conditionValue,
                actionType = actions[action.selectedItemPosition].first,
                actionValue = actionValue.text.toString(),
            )
            // An id of 0 means the row came from the defaults at the top of the editor and gets
            // inserted; any other id updates the stored row.
            scope.launch {
                if (item.id == 0L) database.automations().insert(item) else database.automations().update(item)
                finishAutomationSave()
            }
        }
        button("ביטול", root) { open("automations") }
    }

    private fun showHistory(rows: List<RunLogEntity>) {
        root.removeAllViews()
        button("חזרה לרשימה", root) { open("automations") }
        button("ניקוי היסטוריה", root) {
            scope.launch {
                // Passes the current time as the cut-off for the delete, then redraws through
                // onHistoryCleared.
                database.runLog().deleteBefore(System.currentTimeMillis())
                onHistoryCleared()
            }
        }
        if (rows.isEmpty()) label("אין עדיין הפעלות")
        // Uses the device locale's default date and time style.
        val format = DateFormat.getDateTimeInstance()
        rows.forEach {
            val result = if (it.success) "הצליחה" else "נכשלה"
            label("${it.automationName}: $result, ${format.format(Date(it.timestamp))}\n${it.message}")
        }
    }

    /**
     * Always adds the view to root and returns the TextView, so a caller can style it after it is
     * added.
     */
    private fun label(value: String) = TextView(this).apply { text = value; textSize = 16f }.also { root.addView(it) }

    /**
     * Unlike label and field, the caller picks the parent, so several buttons can share one
     * horizontal row.
     */
    private fun button(title: String, parent: LinearLayout, onClick: () -> Unit) =
        parent.addView(Button(this).apply { text = title; setOnClickListener { onClick() } })

    /**
     * Adds the caption and then the EditText to root. The order of field calls is therefore the
     * order of fields on screen.
     */
    private fun field(title: String, value: String, number: Boolean) = EditText(this).apply {
        label(title)
        setText(value)
        if (number) inputType = InputType.TYPE_CLASS_NUMBER
        root.addView(this)
    }

    private fun choice(options: List<Pair<String, String>>, selected: String) = Spinner(this).apply {
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, options.map { it.second })
        // indexOfFirst returns -1 for a stored key that isn't listed, and coerceAtLeast turns that
        // into 0. A row with an unknown trigger shows the first option, and saving it stores that
        // option's key.
        setSelection(options.indexOfFirst { it.first == selected }.coerceAtLeast(0))
        root.addView(this)
    }

    /**
     * These constants are both the request codes and the menu ids for the two backup items.
     */
    private companion object {
        const val EXPORT = 2
        const val IMPORT = 3
    }
}

/*
 * Turns imported JSON into an automation record and gives MainActivity helpers to snapshot the run
 * log and close a save.
 */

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
/**
 * Switches back to the list and redraws it. Setting screen before refresh matters, because refresh
 * reads screen to pick what to draw.
 */
fun MainActivity.finishAutomationSave() { screen = "automations"; refresh(); toast("האוטומציה נשמרה") }
