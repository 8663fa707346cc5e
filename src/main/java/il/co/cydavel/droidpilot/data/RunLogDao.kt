/*
 * Room access to the run_log table: appending entries, a newest-first live list, and pruning.
 */
package il.co.cydavel.droidpilot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RunLogDao {
    @Insert
    suspend fun insert(item: RunLogEntity)

    @Query("SELECT * FROM run_log ORDER BY timestamp DESC")
    fun observeRecent(): Flow<List<RunLogEntity>>

    /**
     * Strict less-than, so entries stamped exactly at before are kept.
     */
    @Query("DELETE FROM run_log WHERE timestamp < :before")
    suspend fun deleteBefore(before: Long)
}
