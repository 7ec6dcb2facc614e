// STAND-IN HOST: there is no device or emulator here. This launcher does the host's part and no
// more: it starts the stand-in service, creates MainActivity in Robolectric, lets it settle and
// writes what the screen shows to target/plano-screen.png. Run it as the README says.
package ru.selrira.mobile.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.selrira.mobile.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlanoLauncher {
    @Test
    fun launch() {
        AndroidKeyStoreProvider.install()
        val service = PlanoService().start(System.getProperty("plano.port", "4183").toInt())
        val trust = service.writeTrust(File("target/plano-stub"), PlanoService.TRUST_PASSWORD)
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PlanoService.TRUST_PASSWORD)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/plano-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Stand-in service: ${service.origin} (anna@plano.test / anna-plano)")
        println("The screen MainActivity shows: ${file.absolutePath}")
        service.stop()
    }
}
