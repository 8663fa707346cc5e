/*
 * One run_log row per automation run, keeping the automation's name beside its id; timestamp
 * defaults to construction time.
 */
package il.co.cydavel.droidpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "run_log")
data class RunLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val automationId: Long,
    val automationName: String,
    val timestamp: Long = System.currentTimeMillis(),
    val success: Boolean,
    val message: String,
)
