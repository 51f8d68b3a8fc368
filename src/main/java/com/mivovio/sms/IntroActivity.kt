/*
 * Shows a fixed run of four guide pages, each an icon, a title and a text, with a row of dots
 * marking the current page. onCreate adds one dot per page, wires Next and Skip, then renders page
 * 0. render stores the index in page and repaints the icon, the texts and every dot, so Next reads
 * page to decide whether to advance or close. Both buttons end in close, which records the guide
 * as seen unless the intent carries view_only.
 */
package com.mivovio.sms

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** The guide: four pages with Next and Skip. Opened with "view_only" it only closes at the end. */
class IntroActivity : Activity() {

    private val pages = listOf(
        Triple(R.drawable.ic_sms, R.string.intro_1_title, R.string.intro_1_text),
        Triple(R.drawable.ic_sync, R.string.intro_2_title, R.string.intro_2_text),
        Triple(R.drawable.ic_shield, R.string.intro_3_title, R.string.intro_3_text),
        Triple(R.drawable.ic_check, R.string.intro_4_title, R.string.intro_4_text)
    )
    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        val dots = findViewById<LinearLayout>(R.id.intro_dots)
        // One 8 dp dot per entry in pages, so render's loop over the container's children lines up
        // with page indexes; adding a page adds its dot.
        repeat(pages.size) {
            dots.addView(View(this), LinearLayout.LayoutParams(8.dp, 8.dp).apply {
                marginStart = 4.dp; marginEnd = 4.dp
            })
        }
        findViewById<Button>(R.id.intro_next).apply { setText(R.string.intro_next) }.setOnClickListener {
            // On the last index (3 with four pages) Next closes instead of advancing, so render
            // never gets an index past the end.
            if (page < pages.size - 1) render(page + 1) else close()
        }
        findViewById<Button>(R.id.intro_skip).setOnClickListener { close() }
        render(0)
    }

    private fun render(index: Int) {
        page = index
        val (icon, title, text) = pages[index]
        findViewById<ImageView>(R.id.intro_icon).setImageResource(icon)
        findViewById<TextView>(R.id.intro_title).setText(title)
        findViewById<TextView>(R.id.intro_text).setText(text)
        val dots = findViewById<LinearLayout>(R.id.intro_dots)
        for (i in 0 until dots.childCount) {
            dots.getChildAt(i).setBackgroundResource(if (i == index) R.drawable.bg_dot_active else R.drawable.bg_dot)
        }
    }

    /** The first-run guide counts as seen once closed; the view-only one just closes. */
    private fun close() {
        if (!intent.getBooleanExtra("view_only", false)) Prefs(this).introSeen = true
        finish()
    }

    /**
     * Converts dp to pixels by the screen density and truncates; at density 3.0, 8.dp is 24 px.
     */
    private val Int.dp get() = (this * resources.displayMetrics.density).toInt()
}
