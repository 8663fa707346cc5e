/*
 * Defines the Room database for the automations and run_log tables, and hands out one shared
 * instance built lazily from the application context.
 */
package il.co.cydavel.droidpilot.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [AutomationEntity::class, RunLogEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun automations(): AutomationDao
    abstract fun runLog(): RunLogDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * The second null check inside synchronized stops two threads that both saw null from each
         * building a database.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "droidpilot.db",
            ).build().also { instance = it }
        }
    }
}
