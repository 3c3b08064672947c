/*
 * Shows one legal document as a scrolling column: a back button, the title, the last-updated line,
 * the intro, then each section's title and its trimmed body. The `doc` extra set by `open` decides
 * which document it is.
 */
package com.velrotra.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity

/** Shows one of [LegalContent]'s documents ("terms" or "privacy"), built in code. */
class LegalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the exact value "privacy" picks the privacy document. Any other value, or a missing
        // extra, shows the terms.
        val doc = if (intent.getStringExtra(EXTRA_DOC) == "privacy") LegalContent.privacy else LegalContent.terms
        val body = vbox().apply { setPadding(dp(20), dp(12), dp(20), dp(32)) }
        body.addView(iconButton(R.drawable.legal_ic_back, desc = "Back") { finish() })
        body.addView(label(doc.title, 24f, bold = true).apply { layoutParams = lp(MATCH, WRAP).m(this@LegalActivity, 0, 16, 0, 4) })
        body.addView(label("Last updated ${LegalContent.UPDATED}", 12.5f, "#9C97B0"))
        body.addView(label(doc.intro, 14.5f, "#DCD0F5").apply { layoutParams = lp(MATCH, WRAP).m(this@LegalActivity, 0, 16, 0, 0) })
        for (s in doc.sections) {
            body.addView(sectionLabel(s.title).apply { setTextSize(15f) })
            // The body is trimmed so stray leading or trailing blank lines add no gap, and 1.25×
            // line spacing keeps long paragraphs readable.
            body.addView(label(s.body.trim(), 14f, "#D9D4EA").apply { setLineSpacing(0f, 1.25f) })
        }
        setContentView(ScrollView(this).apply { setBackgroundColor(Color.parseColor("#14101F")); addView(body) })
    }

    companion object {
        private const val EXTRA_DOC = "doc"

        /**
         * Callers pass "privacy" or "terms"; see the check in `onCreate` for how other values fall
         * back.
         */
        fun open(ctx: Context, doc: String) {
            ctx.startActivity(Intent(ctx, LegalActivity::class.java).putExtra(EXTRA_DOC, doc))
        }
    }
}
