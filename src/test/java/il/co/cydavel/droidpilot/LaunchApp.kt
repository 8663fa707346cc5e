/*
 * The start command (README): starts the Application and launcher activity that the manifest names,
 * saves the screen to target/screen.png and prints its texts. Surefire's patterns leave it out.
 */
package il.co.cydavel.droidpilot

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes drawing produce real pixels for the screenshot, and the real
 * DroidPilotApp is the application used.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = DroidPilotApp::class)
class LaunchApp : AppTestBase() {
    @Test
    fun launch() {
        // Asks the package manager for the launcher intent, so the activity started is whichever
        // one the manifest marks as the launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start, resume and visible, so it has a
        // laid-out window to draw.
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val screen = activity.window.decorView
        // The screen is filled by a coroutine, so this waits until a TextView exists under the
        // content view.
        eventually { walk(activity.findViewById<View>(android.R.id.content)!!).firstOrNull { it is TextView } }
        // Sized to the whole decor view, so the image takes in the window around the content.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory the test runs in.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Buttons and EditTexts are TextViews too, so their texts print along with the labels.
        walk(screen).filterIsInstance<TextView>().forEach { println(it.text) }
    }
}
