/*
 * Shows a static layout whose root must be a LinearLayout, or the cast fails; only the title and
 * the back button are wired, and back closes the activity.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.os.Bundle
import android.widget.LinearLayout
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import titlebar.IncludedLayoutBinding

/** The lab's theme entry: the title bar over the theme preview page. */
class ThemePreviewActivity : BaseActivity() {

    override fun getPageName(): String = "theme_preview"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_theme_preview, null, false) as LinearLayout
        setContentView(root)
        // The title bar is an included layout, found by its id and bound after setContentView.
        val titleBar = IncludedLayoutBinding.bind(root.findViewById(R.id.title_bar))
        titleBar.titleView.setText(R.string.theme_settings_title)
        titleBar.backButton.setOnClickListener { finish() }
    }
}
