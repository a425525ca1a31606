/*
 * Drives MainActivity under Robolectric and checks what GallerySaver does through its content
 * resolver, its started activities and its result. On the default SDK it inserts a pending
 * MediaStore entry, writes the PNG, clears the pending flag and reports OK. A failed write maps to
 * a result string and deletes the entry. On SDK 28 it opens a share chooser over a content URI.
 * The chosen app, sent back by broadcast, shapes the result, which arrives 300 ms after the
 * chooser's activity result.
 */
package com.eldetor.eldetor_app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore.Images.Media
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The test PNG is read from the test classpath; the `!!` fails every test if the resource is
     * missing.
     */
    private val png = javaClass.getResource("/card.png")!!.readBytes()
    private fun entry(id: Int) = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "$id")

    /**
     * The shadow resolver belongs to the application, so its recorded statements pile up across
     * every activity started within one test.
     */
    private fun resolver() = shadowOf(RuntimeEnvironment.getApplication().contentResolver)

    /** Starts MainActivity as Android does, with the PNG and a name. */
    private fun launch(name: String = "my card!") = Robolectric.buildActivity(
        MainActivity::class.java, Intent().putExtra("bytes", png).putExtra("name", name)
    ).setup()

    private fun start(name: String = "my card!") = launch(name).get()

    /**
     * Null until MainActivity has called setResult.
     */
    private fun resultOf(activity: Activity) = shadowOf(activity).resultIntent?.getStringExtra("result")

    /** Answers the share sheet: the chooser's broadcast (when [chosen] is given), then the activity result. */
    private fun answerShare(
        activity: Activity,
        chosen: Intent?,
        chooser: Intent = shadowOf(activity).nextStartedActivityForResult.intent,
    ): String? {
        // The action is built from the package name so that it matches the receiver the saver
        // registers while the sheet is open.
        chosen?.let { activity.sendBroadcast(it.setAction("${activity.packageName}.GALLERY_SHARE_CHOSEN")) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        // After 299 ms the result must still be missing, and after 1 ms more it must be set, which
        // pins the delay at 299 + 1 = 300 ms.
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS)
        assertEquals(null, resultOf(activity))
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        return resultOf(activity)
    }

    @Test
    fun savesIntoTheGalleryOnAndroid10AndUp() {
        val written = ByteArrayOutputStream()
        // The saver's stream for entry 1 is captured here, so the written bytes can be compared
        // with the PNG.
        resolver().registerOutputStream(entry(1), written)
        val activity = start()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("OK", resultOf(activity))
        val insert = resolver().insertStatements.single()
        assertEquals(Media.EXTERNAL_CONTENT_URI, insert.uri)
        // From "my card!", the space and the "!" each become "_", then ".png" is added, giving
        // "my_card_.png".
        assertEquals("my_card_.png", insert.contentValues.getAsString(Media.DISPLAY_NAME))
        assertEquals("image/png", insert.contentValues.getAsString(Media.MIME_TYPE))
        assertEquals("Pictures/69Drama", insert.contentValues.getAsString(Media.RELATIVE_PATH))
        assertEquals(1, insert.contentValues.getAsInteger(Media.IS_PENDING))
        val update = resolver().updateStatements.single()
        assertEquals(entry(1), update.uri)
        assertEquals(0, update.contentValues.getAsInteger(Media.IS_PENDING))
        assertArrayEquals(png, written.toByteArray())
    }

    @Test
    fun writeErrorsAreReportedAndThePartialEntryRemoved() {
        // An ENOSPC message gets its own text, other IOExceptions carry their message in
        // parentheses, and a SecurityException gives PERMISSION_DENIED.
        val cases = listOf(
            IOException("write failed: ENOSPC (No space left on device)") to "FAILED:Not enough storage space",
            IOException("I/O error") to "FAILED:Failed to write the image (I/O error)",
            SecurityException() to "PERMISSION_DENIED",
        )
        for ((i, case) in cases.withIndex()) {
            val (error, result) = case
            // The i-th start's insert is expected to land on entry i + 1, so each failing stream
            // is registered there.
            resolver().registerOutputStream(entry(i + 1), object : OutputStream() {
                override fun write(b: Int) = throw error
            })
            assertEquals(result, resultOf(start("")))
        }
        // An empty name falls back to "image.png".
        assertEquals("image.png", resolver().insertStatements[0].contentValues.getAsString(Media.DISPLAY_NAME))
        // All three failures delete their own entry, in order.
        assertEquals(List(3) { entry(it + 1) }, resolver().deleteStatements.map { it.uri })
    }

    @Test
    @Config(sdk = [28])
    fun sharesOnAndroid9AndReportsTheChosenApp() {
        val activity = start()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GallerySaver.REQUEST_SHARE, started.requestCode)
        assertEquals("Save Identity Card", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString())
        val send = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.eldetor.eldetor_app.update_provider/share/my_card_.png", uri.toString())
        // The shared file already holds the PNG before the chooser is answered.
        assertArrayEquals(png, activity.contentResolver.openInputStream(uri)!!.readBytes())
        val chosen = Intent().setPackage(activity.packageName)
            .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, activity.componentName)
        // The chosen component is this app's own activity, so its label follows "SHARED:".
        assertEquals("SHARED:Eldetor", answerShare(activity, chosen, started.intent))
        // Nothing picked, or a pick that names no app. One test, since FileProvider keeps the first
        // cache dir it sees for the whole run, and Robolectric gives each test its own.
        assertEquals("CANCELLED", answerShare(start(), null))
        // A broadcast with no chosen component still counts as shared, only without a label.
        assertEquals("SHARED", answerShare(start(), chosen.apply { removeExtra(Intent.EXTRA_CHOSEN_COMPONENT) }))
        // The host destroyed with the sheet still open: its receiver goes and the share ends as cancelled.
        val destroyed = launch().destroy().get()
        assertEquals("CANCELLED", resultOf(destroyed))
        // Destroying the host must unregister the chooser receiver.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.size)
    }
}
