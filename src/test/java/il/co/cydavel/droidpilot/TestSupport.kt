/* What the tests share: a wait for the app's coroutines, the screen's views, and a fresh database for each test. */
package il.co.cydavel.droidpilot

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import il.co.cydavel.droidpilot.data.AppDatabase
import il.co.cydavel.droidpilot.data.AutomationEntity
import il.co.cydavel.droidpilot.ui.MainActivity
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

abstract class AppTestBase {
    val app get() = RuntimeEnvironment.getApplication()
    val database get() = AppDatabase.get(app)

    fun rules(): List<AutomationEntity> = runBlocking { database.automations().observeAll().first() }

    fun log() = runBlocking { database.runLog().observeRecent().first() }

    fun insert(item: AutomationEntity): Long = runBlocking { database.automations().insert(item) }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper until [check] gives a value. */
    fun <T : Any> eventually(check: () -> T?): T {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            Thread.sleep(20)
        }
        error("the app did not get there in time")
    }

    fun walk(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> MainActivity.views(): List<T> = walk(window.decorView).filterIsInstance<T>()

    fun MainActivity.texts(): List<String> = views<TextView>().map { it.text.toString() }

    /** Waits for a view with this text, then clicks it. */
    fun MainActivity.click(text: String) = eventually { views<TextView>().firstOrNull { it.text == text } }.performClick()

    /** Waits out the periodic pass that the app runs at its start, so that it never runs beside a test. */
    @Before
    fun waitForTheFirstPass() {
        eventually {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("droidpilot-local-engine").get().single()
                .takeIf { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > System.currentTimeMillis() + 60_000 }
        }
    }

    @After
    fun closeDatabase() {
        database.close()
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
