/*
 * The start command (see README): Robolectric starts the Application and the launcher activity
 * named in the manifest, as Android would, saves the screen to target/screen.png and prints the
 * texts it shows. Surefire's default patterns leave it out of the test run.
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
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp : AppTestBase() {
    @Test
    fun launch() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val screen = activity.window.decorView
        eventually { walk(activity.findViewById<View>(android.R.id.content)!!).firstOrNull { it is TextView } }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        walk(screen).filterIsInstance<TextView>().forEach { println(it.text) }
    }
}
