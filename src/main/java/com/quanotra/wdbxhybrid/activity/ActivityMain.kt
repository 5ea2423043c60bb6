/*
 * Hosts the wallpaper grid, a two-column RecyclerView backed by AdapterLatest, filled once from
 * the /latest endpoint of the server named by the host system property. The request runs on the IO
 * dispatcher, Gson parses the body into ModelLatest, and the list reaches the adapter back on the
 * main thread.
 */
package com.quanotra.wdbxhybrid.activity

import android.app.Activity
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.quanotra.wdbxhybrid.adapter.AdapterLatest
import com.quanotra.wdbxhybrid.model.ModelLatest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ActivityMain : Activity() {
    private val adapterLatest = AdapterLatest()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@ActivityMain, 2)
            adapter = adapterLatest
        })
        GlobalScope.launch(Dispatchers.IO) {
            val request = Request.Builder()
                .url("http://${System.getProperty("host", "192.168.1.51")}/latest")
                .build()
            // A non-2xx status or any thrown exception yields null, so the grid simply stays
            // empty.
            val latest = try {
                OkHttpClient().newCall(request).execute().use { response ->
                    if (response.isSuccessful) Gson().fromJson(response.body?.string(), ModelLatest::class.java) else null
                }
            } catch (e: Exception) {
                null
            }
            // Adapter data is replaced on the main thread because its setter notifies the
            // RecyclerView.
            withContext(Dispatchers.Main) {
                latest?.let { adapterLatest.data = it.data }
            }
        }
    }
}
