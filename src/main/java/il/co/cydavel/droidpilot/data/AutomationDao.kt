/*
 * Declares Room access to the automations table: suspend calls for writes and lookups, and Flows
 * that re-emit whenever the table changes.
 */
package il.co.cydavel.droidpilot.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AutomationDao {

    @Insert
    suspend fun insert(item: AutomationEntity): Long

    @Update
    suspend fun update(item: AutomationEntity)

    @Delete
    suspend fun delete(item: AutomationEntity)

    /**
     * Enabled rules come first, then the newest by id within each group.
     */
    @Query("SELECT * FROM automations ORDER BY enabled DESC, id DESC")
    fun observeAll(): Flow<List<AutomationEntity>>

    @Query("SELECT * FROM automations WHERE enabled = 1")
    suspend fun enabled(): List<AutomationEntity>

    @Query("SELECT COUNT(*) FROM automations WHERE enabled = 1")
    fun observeActiveCount(): Flow<Int>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM automations WHERE id = :id")
    suspend fun get(id: Long): AutomationEntity?
}
