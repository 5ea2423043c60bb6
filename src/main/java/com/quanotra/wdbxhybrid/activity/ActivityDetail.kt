/*
 * Displays one wallpaper full-screen: it reads the parcelled item list passed by the caller, takes
 * the first entry and has Glide load that entry's thumbvid URL into a bare ImageView.
 */
package com.quanotra.wdbxhybrid.activity

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.quanotra.wdbxhybrid.R
import com.quanotra.wdbxhybrid.model.ModelLatest

// Shows the tapped wallpaper, the first of the extra "item"
class ActivityDetail : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wallpaperImage = ImageView(this)
        setContentView(wallpaperImage)
        // With no extra or an empty list, the screen stays on the empty view.
        val item = intent.getParcelableArrayListExtra<ModelLatest.Data>("item")?.firstOrNull() ?: return
        Glide.with(wallpaperImage)
            .load(item.thumbvid.replace("localhost", System.getProperty("host", "192.168.1.51")))
            .placeholder(R.drawable.placeholder)
            .into(wallpaperImage)
    }
}
