package com.eldetor.eldetor_app

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app under Robolectric as Android would, with the PNG file given by -Dpng and the name
 * given by -Dname, and prints what MainActivity hands back: `mvn test -Dtest=Launch -Dpng=... -Dname=...`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val intent = Intent()
            .putExtra("bytes", File(System.getProperty("png")).readBytes())
            .putExtra("name", System.getProperty("name", ""))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("result: " + shadowOf(activity).resultIntent?.getStringExtra("result"))
    }
}
