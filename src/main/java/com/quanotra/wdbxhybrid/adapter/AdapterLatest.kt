/*
 * Binds a list of wallpaper entries into recycler rows, drawing each thumbnail with Glide and
 * setting the type and premium badges. Ad entries get a yellow badge and a visible download
 * button. Tapping an ordinary row opens the detail screen with the tapped item and every item
 * after it, while an ad row opens the fetched destination in a browser. For ad rows, a background
 * coroutine fetches a remote status once under a mutex and stores the ad image and destination
 * URLs in shared fields. It then redraws the row with the ad image on the main thread.
 */
package com.quanotra.wdbxhybrid.adapter

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.quanotra.wdbxhybrid.R
import com.quanotra.wdbxhybrid.activity.ActivityDetail
import com.quanotra.wdbxhybrid.base.BaseRVAdapter
import com.quanotra.wdbxhybrid.base.BaseViewHolder
import com.quanotra.wdbxhybrid.databinding.ItemWallpaperBinding
import com.quanotra.wdbxhybrid.model.ModelLatest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

class AdapterLatest : BaseRVAdapter<ModelLatest.Data, ItemWallpaperBinding>() {
    /**
     * Empty means not yet fetched. fetchStatus sets it to "on", "empty" or "failed", and any
     * non-empty value is kept for the adapter's life, so a "failed" result is never fetched again.
     * It is volatile so the unlocked read in fetchStatusAndUpdateList sees a value written on
     * another IO thread.
     */
    @Volatile private var status: String = ""
    /**
     * Reassigned on every bind, so it holds the button of the most recently bound row; convert
     * uses it only within the same call.
     */
    private lateinit var downloadButton: Button
    /**
     * Filled by fetchStatus from the status JSON, and stays null until then or when its key is
     * missing.
     */
    private var imageUrl: String? = null
    private var destinationUrl: String? = null
    /**
     * Keyed by adapter position. The first bind at a position decides the stored flag, and later
     * binds reuse it even if a different item now sits there. The flag only feeds the log line.
     */
    private val premiumStatusMap = mutableMapOf<Int, Boolean>()
    /**
     * Serialises the first fetch so that several ad rows bound at once trigger a single network
     * request.
     */
    private val statusLock = Mutex()

    override fun viewHolder(parent: ViewGroup): BaseViewHolder<ItemWallpaperBinding> {
        val binding = ItemWallpaperBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BaseViewHolder(binding)
    }

    override fun convert(binding: ItemWallpaperBinding,item: ModelLatest.Data, position: Int) {
        downloadButton = binding.downloadButton
        // The tag lets loadImage check, after the asynchronous fetch, that this row still shows
        // the same item.
        binding.root.tag = item
        // premium == 2 marks an ad item
        val isPremium = premiumStatusMap[position] ?: (item.premium == 2)

           premiumStatusMap[position] = isPremium
            Log.d("AdapterLatest", "Item at position $position premium status: $isPremium")

        if (item.premium == 2) {
            downloadButton.visibility = View.VISIBLE
        } else {
            downloadButton.visibility = View.GONE
        }

        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory at
        // the cost of alpha and colour depth.
        val requestOptions = RequestOptions()
            .centerCrop()
            .format(DecodeFormat.PREFER_RGB_565)

        // skipMemoryCache keeps decoded thumbnails out of Glide's memory cache, while the disk
        // cache still avoids downloading them again. The localhost part of the thumbnail URL is
        // replaced by the host system property, or by a fixed fallback when the property is unset.
        Glide.with(binding.wallpaperImage)
            .asBitmap()
            .skipMemoryCache(true)
            .apply(requestOptions)
            .load(item.thumbvid.replace("localhost",System.getProperty("host", "192.168.1.51")))
            .placeholder(R.drawable.placeholder)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .listener(object : RequestListener<Bitmap> {
                // Returning false lets Glide continue its normal handling, so the target still
                // receives the bitmap or the failure.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    return false
                }
            })
            .into(binding.wallpaperImage)
        binding.wallpaperView.text = item.view.toString()

        if (item.premium == 1) {
            binding.wallpaperPremium.visibility = View.VISIBLE
        } else {
            binding.wallpaperPremium.visibility = View.GONE
        }

        // IMAGE rows show the badge card only for ads; every other type shows it and gets its text
        // below. Example: type GIF with premium 0 opens the card here, then gets white type_gif
        // text on a transparent background.
        if (item.type == "IMAGE") {
            if (item.premium == 2) {
                binding.cardType.visibility = View.VISIBLE
                binding.wallpaperType.text = "AD"
                binding.wallpaperType.setBackgroundColor(Color.YELLOW)
                binding.wallpaperType.setTextColor(Color.BLACK)
            } else {
                binding.cardType.visibility = View.GONE
            }
        } else {
            binding.cardType.visibility = View.VISIBLE
        }

        if (item.type == "VIDEO") {
            if (item.premium == 2) {
                binding.cardType.visibility = View.VISIBLE
                binding.wallpaperType.text = "AD"
                binding.wallpaperType.setBackgroundColor(Color.YELLOW)
                binding.wallpaperType.setTextColor(Color.BLACK)
            } else {
                binding.wallpaperType.setBackgroundColor(Color.TRANSPARENT)
                binding.wallpaperType.setTextColor(Color.WHITE)
                binding.wallpaperType.text = binding.root.context.getString(R.string.type_video)
            }
        } else if (item.type == "GIF") {
            if (item.premium == 2) {
                binding.cardType.visibility = View.VISIBLE
                binding.wallpaperType.text = "AD"
                binding.wallpaperType.setBackgroundColor(Color.YELLOW)
                binding.wallpaperType.setTextColor(Color.BLACK)
            } else {
                binding.wallpaperType.setBackgroundColor(Color.TRANSPARENT)
                binding.wallpaperType.setTextColor(Color.WHITE)
                binding.wallpaperType.text = binding.root.context.getString(R.string.type_gif)
            }
        }

        // Ordinary rows increase the view count and rebind through notifyItemChanged so the new
        // count shows. They then pass the items from the tapped one to the end. Example: with 10
        // items, a tap at 3 sends items 3 to 9 with position 3.
        if (item.premium != 2) {
            binding.root.setOnClickListener {
                data[position].view += 1
                notifyItemChanged(position)
                // ArrayList copies the sublist, because a subList is a view that keeps tracking
                // data.
                val dataList = ArrayList(data.subList(position,data.size))
                val bundle = Bundle().apply {
                    putParcelableArrayList("item", dataList)
                    putInt("position", position)
                }
                val intent = Intent(binding.root.context, ActivityDetail::class.java).apply {
                    // Assigning 0 clears any intent flags.
                    flags = 0
                    putExtras(bundle)
                }
                binding.root.context.startActivity(intent)
            }
        } else {
            // An empty listener replaces the one left by an earlier bind of this recycled view, so
            // tapping an ad row does not open the detail screen.
            binding.root.setOnClickListener { }
            downloadButton.setOnClickListener {
                // Until the status fetch has set destinationUrl, tapping does nothing.
                val url = destinationUrl ?: return@setOnClickListener
                data[position].view += 1
                notifyItemChanged(position)
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                binding.root.context.startActivity(browserIntent)
            }
        }

        if (item.premium == 2) {
            // Runs on every bind of an ad row; after the first fetch it only redraws from the
            // stored URLs.
            fetchStatusAndUpdateList(binding, item, position)
        }
    }

    // The ad status is fetched once and reused for later ad items
    private fun fetchStatusAndUpdateList(binding: ItemWallpaperBinding, item: ModelLatest.Data, position: Int) {
        // The IO dispatcher covers the network wait, and view updates switch to Main because views
        // may only be touched there.
        GlobalScope.launch(Dispatchers.IO) {
            if (status.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    // Only "on" draws the ad; "empty" or "failed" leaves the normal thumbnail in
                    // place.
                    if (status == "on") {
                        loadImage(binding, imageUrl, destinationUrl, item, position)
                    }
                }
            } else {
                // ifEmpty reads status again inside the lock, so a coroutine that waited behind
                // the first fetch reuses its result. fetchStatus writes imageUrl and
                // destinationUrl before status is assigned, so a reader that sees "on" also sees
                // the URLs.
                statusLock.withLock { status = status.ifEmpty { fetchStatus() } }
                withContext(Dispatchers.Main) {
                    if (status == "on") {
                        loadImage(binding, imageUrl, destinationUrl, item, position)
                    }
                }
            }
        }
    }

    /**
     * Draws the fetched ad image into the row and reapplies the view count, premium flag and type
     * badge in the same order as convert.
     */
    private fun loadImage(binding: ItemWallpaperBinding, imageUrl: String?, destinationUrl: String?, item: ModelLatest.Data, position: Int) {
        // Reference check: if the view was recycled for another item while the fetch ran, the tag
        // no longer matches and nothing is drawn. Example: a row is bound to ad A and rebound to B
        // before the fetch ends, so the tag is B and A's image is skipped.
        if (binding.root.tag !== item) return
        val requestOptions = RequestOptions()
            .centerCrop()
            .format(DecodeFormat.PREFER_RGB_565)

        val context = binding.root.context
        Glide.with(binding.wallpaperImage)
            .asBitmap()
            .skipMemoryCache(true)
            .apply(requestOptions)
            .load(imageUrl)
            .placeholder(R.drawable.placeholder)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    return false
                }
            })
            .into(binding.wallpaperImage)
        binding.wallpaperView.text = item.view.toString()

        if (item.premium == 1) {
            binding.wallpaperPremium.visibility = View.VISIBLE
        } else {
            binding.wallpaperPremium.visibility = View.GONE
        }

        if (item.type == "IMAGE") {
            if (item.premium == 2) {
                binding.cardType.visibility = View.VISIBLE
                binding.wallpaperType.text = "AD"
                binding.wallpaperType.setBackgroundColor(Color.YELLOW)
                binding.wallpaperType.setTextColor(Color.BLACK)
            } else {
                binding.cardType.visibility = View.GONE
            }
        } else {
            binding.cardType.visibility = View.VISIBLE
        }

        if (item.type == "VIDEO") {
            if (item.premium == 2) {
                binding.cardType.visibility = View.VISIBLE
                binding.wallpaperType.text = "AD"
                binding.wallpaperType.setBackgroundColor(Color.YELLOW)
                binding.wallpaperType.setTextColor(Color.BLACK)
            } else {
                binding.wallpaperType.text = context.getString(R.string.type_video)
            }
        } else if (item.type == "GIF") {
            if (item.premium == 2) {
                binding.cardType.visibility = View.VISIBLE
                binding.wallpaperType.text = "AD"
                binding.wallpaperType.setBackgroundColor(Color.YELLOW)
                binding.wallpaperType.setTextColor(Color.BLACK)
            } else {
                binding.wallpaperType.text = context.getString(R.string.type_gif)
            }
        }
    }

    /**
     * Blocks on a synchronous OkHttp call on the IO dispatcher and maps the outcome to a status
     * string. Example: a 2xx response with a non-empty body gives "on" even when neither URL key
     * parses. A 2xx response with an empty body gives "empty", and a 404 or a thrown exception
     * gives "failed".
     */
    private suspend fun fetchStatus(): String {
        return withContext(Dispatchers.IO) {
            var newStatus = "failed"
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(System.getProperty("status.url", "http://203.0.113.10/status.json"))
                .build()

            try {
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    // string() reads the whole body and closes it; a null body is treated as
                    // empty.
                    val responseBody = response.body?.string() ?: ""

                    if (responseBody.isNotEmpty()) {
                        imageUrl = getImageUrlFromJson(responseBody)
                        destinationUrl = getDestinationUrlFromJson(responseBody)
                        newStatus = "on"
                    } else {
                        newStatus = "empty"
                    }
                } else {
                    // Closing the unsuccessful response releases its connection.
                    response.close()
                    newStatus = "failed"
                }
            } catch (e: Exception) {
                newStatus = "failed"
            }
            newStatus
        }
    }

    /**
     * getString throws JSONException when the body is not a JSON object or lacks the key, and that
     * becomes null. Example: a body of {} gives null here and in getDestinationUrlFromJson.
     */
    private fun getImageUrlFromJson(json: String): String? {
        return try {
            JSONObject(json).getString("imageUrl")
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Parses the whole body again, separately from getImageUrlFromJson.
     */
    private fun getDestinationUrlFromJson(json: String): String? {
        return try {
            JSONObject(json).getString("destinationUrl")
        } catch (e: JSONException) {
            null
        }
    }
}
