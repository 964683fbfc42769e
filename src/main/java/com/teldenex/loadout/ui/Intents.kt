package com.teldenex.loadout.ui

import android.content.Context
import android.content.Intent
import androidx.core.net.toUri

object Intents {
    /**
     * The path is appended right after the host, so it needs a leading slash; "items" would give
     * the host "openitems", which pathOf rejects.
     */
    fun open(context: Context, path: String = "/"): Intent =
        Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData("loadout://open$path".toUri())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    fun quickAdd(context: Context, voice: Boolean = false): Intent =
        Intent(context, QuickAddActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(if (voice) "loadout://quick-add?voice=1".toUri() else "loadout://quick-add".toUri())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun settings(context: Context): Intent =
        Intent(context, SettingsActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData("loadout://settings".toUri())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun pathOf(intent: Intent?): String? {
        val data = intent?.data ?: return null
        if (data.scheme != "loadout" || data.host != "open") return null
        val path = data.encodedPath.orEmpty().ifEmpty { "/" }
        val query = data.encodedQuery?.let { "?$it" }.orEmpty()
        return path + query
    }
}
