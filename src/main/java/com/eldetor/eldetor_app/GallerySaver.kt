package com.eldetor.eldetor_app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException

/**
 * Saves a PNG into the user's gallery (Pictures/69Drama).
 *
 * - Android 10+ (API 29): scoped storage via MediaStore.
 * - Android 9 and below: opens the share sheet (FileProvider) with the image pre-attached
 *   so the user picks the destination.
 */
class GallerySaver(private val activity: Activity) {

    companion object {
        const val REQUEST_SHARE = 23166

        private const val ACTION_CHOSEN = ".GALLERY_SHARE_CHOSEN"
    }

    /** Label of the app the user picked in the share sheet ("" when it can't be read). */
    private var chosen: String? = null

    /** One-shot receiver that lets us learn which app was chosen (empty if unknown). */
    private var receiver: BroadcastReceiver? = null

    /** Pending continuation, resumed exactly once. */
    private var pending: ((String) -> Unit)? = null

    fun save(bytes: ByteArray, name: String, callback: (String) -> Unit) {
        // Every character outside letters, digits, "_", "." and "-" becomes "_", so "my card!"
        // gives "my_card_.png" and "" gives "image.png".
        val safe = name.replace(Regex("[^A-Za-z0-9_.-]"), "_")
        val fileName = "${safe.ifEmpty { "image" }}.png"

        if (Build.VERSION.SDK_INT >= 29) {
            callback(writeMediaStore(bytes, fileName))
            return
        }

        // Android 9 and below: open the share sheet pre-attached with the image so the user
        // picks the destination.
        share(bytes, fileName, callback)
    }

    /** Result entry point, to be called from the host activity's onActivityResult. */
    fun onActivityResult(requestCode: Int): Boolean {
        // Any other request code is left for the host activity to handle.
        if (requestCode != REQUEST_SHARE) return false
        // Give the chooser's broadcast a moment to land before we read it.
        Handler(Looper.getMainLooper()).postDelayed({ resolveResult() }, 300L)
        return true
    }

    /** To be called from the host activity's onDestroy: an open share ends as "CANCELLED". */
    fun onDestroy() = finish("CANCELLED")

    private fun labelOf(cn: ComponentName): String {
        return try {
            val pm = activity.packageManager
            pm.getActivityInfo(cn, 0).loadLabel(pm).toString()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Maps the chooser outcome: chosen stays null unless the receiver fired, so null here means no
     * app was picked within the delay.
     */
    private fun resolveResult() {
        val who = chosen
        when {
            // Nothing is registered, so there is no chooser result to read; this only reaches a
            // callback if one is still pending.
            receiver == null -> finish("SHARED")          // no share sheet is open.
            who == null -> finish("CANCELLED")            // user backed out of the chooser.
            who.isEmpty() -> finish("SHARED")             // can't tell which app; treat as saved.
            else -> finish("SHARED:$who")
        }
    }

    /**
     * Clears pending before invoking, so the callback runs at most once even if finish is called
     * again from inside it or later.
     */
    private fun finish(result: String) {
        val cb = pending
        pending = null
        unregister()
        chosen = null
        cb?.invoke(result)
    }

    /**
     * Nulls the field before unregistering, so a second call is a no-op; unregister failures are
     * ignored.
     */
    private fun unregister() {
        receiver?.let {
            receiver = null
            try { activity.unregisterReceiver(it) } catch (_: Exception) {}
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag", "UnspecifiedImmutableFlag")
    private fun share(bytes: ByteArray, fileName: String, callback: (String) -> Unit) {
        // Resolve any earlier share still waiting for its result.
        finish("CANCELLED")
        try {
            val dir = File(activity.cacheDir, "share").apply { mkdirs() }
            // Prune old shares so the cache doesn't grow without bound.
            dir.listFiles()?.forEach { it.delete() }
            val file = File(dir, fileName)
            file.writeBytes(bytes)

            val uri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.update_provider", file
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            chosen = null
            // The package-name prefix ties the action to this app, for example
            // "com.eldetor.eldetor_app.GALLERY_SHARE_CHOSEN".
            val action = "${activity.packageName}$ACTION_CHOSEN"
            val r = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val cn = intent.getParcelableExtra<ComponentName>(
                        Intent.EXTRA_CHOSEN_COMPONENT
                    )
                    // An empty label means a pick happened but its name is unknown, which
                    // resolveResult reports as plain "SHARED".
                    chosen = if (cn != null) labelOf(cn) else ""
                }
            }
            activity.registerReceiver(r, IntentFilter(action))
            receiver = r
            // setPackage keeps the chosen-app broadcast inside this app.
            val pi = PendingIntent.getBroadcast(
                activity, 0, Intent(action).setPackage(activity.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val chooser = Intent.createChooser(intent, "Save Identity Card", pi.intentSender)
            // NOTE: set pending BEFORE startActivityForResult (delivery may be close behind).
            pending = callback
            activity.startActivityForResult(chooser, REQUEST_SHARE)
        } catch (e: Exception) {
            // Drops the callback and receiver so a later finish can't report on a share that never
            // opened.
            pending = null
            unregister()
            callback(
                "FAILED:Unable to open the share sheet (${e.message ?: e.javaClass.simpleName})"
            )
        }
    }

    private fun writeMediaStore(bytes: ByteArray, fileName: String): String {
        val resolver = activity.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/69Drama")
            // IS_PENDING = 1 keeps the entry hidden from other apps until it is set back to 0
            // after the write.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        var uri: Uri? = null
        return try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return "FAILED:Unable to create the image in your gallery. Please check storage space"
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: throw IOException("Unable to open the image file")
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            "OK"
        } catch (e: SecurityException) {
            cleanup(uri)
            "PERMISSION_DENIED"
        } catch (e: IOException) {
            cleanup(uri)
            val msg = e.message ?: ""
            // The space check matches on message text, since the IOException type alone does not
            // show the cause.
            if (msg.contains("No space", true) || msg.contains("ENOSPC", true)) {
                "FAILED:Not enough storage space"
            } else {
                "FAILED:Failed to write the image (${msg.ifEmpty { e.javaClass.simpleName }})"
            }
        } catch (e: Exception) {
            cleanup(uri)
            "FAILED:Failed to save to gallery (${e.message ?: e.javaClass.simpleName})"
        }
    }

    /**
     * Removes the partly written gallery entry; a null uri means nothing was inserted.
     */
    private fun cleanup(uri: Uri?) {
        try { if (uri != null) activity.contentResolver.delete(uri, null, null) } catch (_: Exception) {}
    }
}
