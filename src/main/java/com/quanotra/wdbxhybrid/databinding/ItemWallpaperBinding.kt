/*
 * Binding for one wallpaper grid cell: inflate creates the layout's views, and the constructor
 * looks up each child once so adapters read them as fields.
 */
package com.quanotra.wdbxhybrid.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.quanotra.wdbxhybrid.R

// Hand-written view binding of res/layout/item_wallpaper.xml
class ItemWallpaperBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Each lookup is forced non-null, so a layout missing one of these ids throws when the binding
     * is built.
     */
    val downloadButton: Button = rootView.findViewById(R.id.download_button)!!
    val wallpaperImage: ImageView = rootView.findViewById(R.id.wallpaper_image)!!
    val wallpaperView: TextView = rootView.findViewById(R.id.wallpaper_view)!!
    val wallpaperPremium: View = rootView.findViewById(R.id.wallpaper_premium)!!
    val cardType: View = rootView.findViewById(R.id.card_type)!!
    val wallpaperType: TextView = rootView.findViewById(R.id.wallpaper_type)!!

    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemWallpaperBinding {
            // Inflated unattached so the parent's layout params apply, then added by hand only
            // when asked; a null parent skips the add.
            val root = inflater.inflate(R.layout.item_wallpaper, parent, false)
            if (attachToParent) parent?.addView(root)
            return ItemWallpaperBinding(root)
        }
    }
}
