package com.mivovio.sms

import android.app.Activity
import android.os.Bundle
import android.view.View

/** The lock screen over a locked app: asks to unlock at once and on the button. */
class LockActivity : Activity() {

    private var asked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        findViewById<View>(R.id.lock_button).setOnClickListener { unlock() }
    }

    override fun onResume() {
        super.onResume()
        if (!asked) {
            asked = true
            unlock()
        }
    }

    private fun unlock() {
        AppLock.authenticate(this, getString(R.string.lock_title), getString(R.string.lock_text)) { ok ->
            if (ok) {
                AppLock.markUnlocked()
                finish()
            }
        }
    }

    /** Back hides the app instead of revealing the locked screen underneath. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
}
