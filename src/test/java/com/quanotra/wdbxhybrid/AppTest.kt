/*
 * Runs both activities under Robolectric against a MockWebServer that records every requested
 * path. Each test starts ActivityMain on a chosen /latest body, then checks the grid's views, the
 * requests made and any launched intents. The host and status.url properties point the app at the
 * mock server before any activity is built, and background loads are awaited by polling the main
 * looper.
 */
package com.quanotra.wdbxhybrid

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.quanotra.wdbxhybrid.activity.ActivityDetail
import com.quanotra.wdbxhybrid.activity.ActivityMain
import com.quanotra.wdbxhybrid.adapter.AdapterLatest
import com.quanotra.wdbxhybrid.base.BaseViewHolder
import com.quanotra.wdbxhybrid.databinding.ItemWallpaperBinding
import com.quanotra.wdbxhybrid.model.ModelLatest
import okhttp3.mockwebserver.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = MockWebServer()
    private val paths = CopyOnWriteArrayList<String>()
    private var latest = MockResponse()
    /**
     * The status endpoint fails by default; adStatus swaps in a valid ad body.
     */
    private var status = MockResponse().setResponseCode(500)
    private lateinit var activity: ActivityMain

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Thumbnail and ad-image fetches are recorded too, so tests can assert what was
                // loaded; unknown paths get 404.
                paths += request.path!!
                return mapOf("/latest" to latest, "/status.json" to status)[request.path] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        System.setProperty("host", "127.0.0.1:${server.port}")
        System.setProperty("status.url", server.url("/status.json").toString())
    }

    @After
    fun tearDown() {
        Glide.tearDown()
        server.shutdown()
    }

    /**
     * The thumbvid host is rewritten to the mock server, so loading the item shows up as a request
     * for /name.
     */
    private fun item(name: String, premium: Int, view: Int, type: String) =
        """{"thumbvid": "http://localhost/$name", "premium": $premium, "view": $view, "type": "$type"}"""

    /**
     * Polls up to 200 times with 20 ms pauses, about four seconds, draining main-looper tasks
     * before each check and failing if the condition never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private fun settle() {
        // Gives background work a fixed 200 ms, then drains the main looper once, since the
        // condition passes on the first check.
        Thread.sleep(200)
        waitFor { true }
    }

    private fun list() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RecyclerView

    private fun start(vararg items: String) {
        latest = MockResponse().setBody("""{"data": [${items.joinToString()}]}""")
        activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // Waits until one child is laid out per item; with no items this holds at once.
        waitFor { list().childCount == items.size }
    }

    @Suppress("UNCHECKED_CAST")
    private fun binding(position: Int) = (list().findViewHolderForAdapterPosition(position) as BaseViewHolder<ItemWallpaperBinding>).binding

    private fun text(position: Int) = binding(position).wallpaperType.text.toString()

    private fun views(position: Int) = binding(position).wallpaperView.text.toString()

    @Test
    fun startShowsLatestList() {
        start(item("a.jpg", 0, 5, "IMAGE"), item("b.jpg", 0, 6, "IMAGE"), item("c.jpg", 0, 7, "IMAGE"))
        assertEquals(listOf("5", "6", "7"), (0..2).map(::views))
    }

    @Test
    fun serverErrorLeavesListEmpty() {
        latest = MockResponse().setResponseCode(500)
        // A 500 on /latest must leave the grid empty without closing the activity.
        start()
        waitFor { "/latest" in paths }
        settle()
        assertEquals(0, list().childCount)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun itemsShowLabelsBadgeAndThumbnail() {
        // Premium 1 shows the badge, an IMAGE item hides its type card, and a non-ad item hides
        // the download button.
        start(item("a.jpg", 1, 0, "IMAGE"), item("b.mp4", 0, 0, "VIDEO"), item("c.gif", 0, 0, "GIF"))
        assertEquals(View.GONE, binding(0).cardType.visibility)
        assertEquals(View.VISIBLE, binding(0).wallpaperPremium.visibility)
        assertEquals(View.GONE, binding(1).wallpaperPremium.visibility)
        assertEquals(listOf("VIDEO", "GIF"), listOf(text(1), text(2)))
        assertEquals(View.GONE, binding(2).downloadButton.visibility)
        waitFor { "/a.jpg" in paths }
    }

    @Test
    fun tapOpensDetail() {
        start(item("a.jpg", 0, 3, "IMAGE"), item("b.jpg", 0, 4, "VIDEO"), item("c.jpg", 0, 5, "GIF"))
        // Tapping row 1 should raise its view count from 4 to 5 and pass the items from the tapped
        // position onward.
        binding(1).root.performClick()
        waitFor { views(1) == "5" }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityDetail::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("position", -1))
        val items = intent.getParcelableArrayListExtra<ModelLatest.Data>("item")!!
        assertEquals(listOf("b.jpg", "c.jpg"), items.map { it.thumbvid.substringAfterLast('/') })
        waitFor { "/b.jpg" in paths }
        val requests = paths.count { it == "/b.jpg" }
        Robolectric.buildActivity(ActivityDetail::class.java, intent).setup()
        // The detail screen fetches the first passed item again, seen as another /b.jpg request.
        waitFor { paths.count { it == "/b.jpg" } > requests }
    }

    private fun adStatus() {
        status = MockResponse().setBody("""{"imageUrl": "${server.url("/ad.png")}", "destinationUrl": "https://example.com/app"}""")
    }

    @Test
    fun adItemsFetchStatusOnceAndLoadAdImage() {
        adStatus()
        status.setHeadersDelay(300, TimeUnit.MILLISECONDS)
        // Premium 2 marks an ad, labelled AD with a visible download button. The status reply is
        // delayed 300 ms so row 1 can become a GIF while the fetch is pending.
        start(item("a.jpg", 2, 0, "IMAGE"), item("b.mp4", 2, 0, "VIDEO"))
        for (position in 0..1) {
            assertEquals("AD", text(position))
            assertEquals(View.VISIBLE, binding(position).downloadButton.visibility)
        }
        val adapter = list().adapter as AdapterLatest
        adapter.data = listOf(adapter.data[0], ModelLatest.Data("http://localhost/c.gif", 0, 0, "GIF"))
        waitFor { "/ad.png" in paths }
        settle()
        assertEquals("GIF", text(1))
        // The swapped row keeps its own label, and both ad rows share one status request.
        assertEquals(1, paths.count { it == "/status.json" })
    }

    @Test
    fun failedAdStatusKeepsThumbnails() {
        adStatus()
        // A failed status keeps the thumbnail and AD label, skips the ad image and leaves the
        // download button starting nothing.
        status.setResponseCode(500)
        start(item("a.jpg", 2, 0, "IMAGE"))
        waitFor { "/status.json" in paths && "/a.jpg" in paths }
        settle()
        assertFalse("/ad.png" in paths)
        assertEquals("AD", text(0))
        binding(0).downloadButton.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun adDownloadOpensBrowser() {
        adStatus()
        start(item("a.jpg", 2, 7, "IMAGE"))
        waitFor { "/ad.png" in paths }
        // With the ad loaded, download opens the destination URL in a view intent and raises the
        // count from 7 to 8.
        binding(0).downloadButton.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/app", intent.dataString)
        waitFor { views(0) == "8" }
    }
}
