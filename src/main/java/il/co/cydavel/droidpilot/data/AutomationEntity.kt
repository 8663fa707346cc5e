package il.co.cydavel.droidpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Persisted automation rule. Triggers/conditions/actions are stored as simple
 * discriminator strings + a single value column.
 */
@Entity(tableName = "automations")
data class AutomationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,

    val triggerType: String,

    /** For time trigger: hour + minute. */
    val triggerHour: Int = 22,
    val triggerMinute: Int = 0,

    /** For battery trigger: threshold percent. */
    val batteryThreshold: Int = 20,

    /** Defaults to "none". */
    val conditionType: String = "none",

    /** Value used by the chosen condition. */
    val conditionValue: Int = 0,

    val actionType: String,

    /** Value for the action. */
    val actionValue: String = "",

    val enabled: Boolean = true,

    /** Color accent, hex like "#6558D3". */
    val accent: String = "#6558D3",

    val createdAt: Long = System.currentTimeMillis(),
    val lastRunAt: Long = 0L,
)
