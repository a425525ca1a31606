package com.eldetor.eldetor_app

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The launcher. Started with a PNG (extra "bytes") and a name (extra "name"), it saves the PNG
 * through its GallerySaver and hands the result back to its caller (extra "result"). Its
 * onActivityResult and onDestroy are passed on to the GallerySaver.
 */
class MainActivity : Activity() {

    private val saver = GallerySaver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bytes = intent.getByteArrayExtra("bytes") ?: return
        saver.save(bytes, intent.getStringExtra("name") ?: "") { result ->
            setResult(RESULT_OK, Intent().putExtra("result", result))
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!saver.onActivityResult(requestCode)) super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        saver.onDestroy()
        super.onDestroy()
    }
}
