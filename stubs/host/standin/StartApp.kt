// The README's start command (not a test): runs the app from its launcher activity under
// Robolectric, the Android host, with the stand-ins of stubs/host, then performs the steps given in
// -Dsteps (separated by ";": "tap:<text>", "type:<field>=<value>", "back", "wait:<seconds>", and
// "start:<activity>[?<extra>=<value>]", which starts one of the app's activities by an Intent),
// printing the texts on screen after each and saving the last screen as target/screen.png.
package standin

import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun run() {
        LocalServer.start()
        SignIn.install()
        LocalServer.users.putIfAbsent("ann@example.com", LocalServer.User("ann@example.com").apply {
            name = "Ann"; surname = "Lee"; sex = "FEMALE"; dateOfBirth = "1990-05-14"; weight = 60; height = 168 })
        SignIn.nextUser = System.getProperty("user", "ann@example.com")
        Backend.install()
        val monitor = EcgMonitor().inRange()
        val screen = Screen().apply { browser = SignIn::open }.start()
        DfuTarget(monitor).playOn(screen)
        println("== start\n" + screen.texts().joinToString("\n"))
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val (verb, argument) = (step.split(":", limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "tap" -> screen.tap(argument)
                "type" -> argument.split("=", limit = 2).let { screen.type(it[0], it.getOrElse(1) { "" }) }
                "back" -> screen.back()
                "wait" -> screen.settle((argument.toDouble() * 1000).toLong())
                "start" -> {
                    val intent = Intent().setClassName(screen.top, "com.alletro.zive." + argument.substringBefore("?"))
                    argument.substringAfter("?", "").split("&").filter { it.contains("=") }.forEach {
                        val value = it.substringAfter("=")
                        if (value == "true" || value == "false") intent.putExtra(it.substringBefore("="), value.toBoolean())
                        else intent.putExtra(it.substringBefore("="), value)
                    }
                    screen.top.startActivity(intent)
                    screen.settle()
                }
                else -> throw IllegalArgumentException("unknown step $step")
            }
            println("== $step\n" + screen.texts().joinToString("\n"))
            screen.browsed.forEach { println("(the browser opened $it)") }
            screen.browsed.clear()
        }
        println("screenshot: " + screen.screenshot(File("target/screen.png")).absolutePath)
    }
}
