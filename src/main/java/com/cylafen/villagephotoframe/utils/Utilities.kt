package com.cylafen.villagephotoframe.utils

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri

object Utilities {

    private var lastFileStamp = 0L

    fun shareApp(context: Context) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, storeLink(context))
        context.startActivity(Intent.createChooser(intent, "Share via"))
    }

    /**
     * Opens the store app's page, or the store's web page when no app handles market links.
     */
    fun rateApp(context: Context) {
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
        if (intent.resolveActivity(context.packageManager) == null) {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(storeLink(context)))
        }
        context.startActivity(intent)
    }

    private fun storeLink(context: Context) =
        "https://play.google.com/store/apps/details?id=${context.packageName}"

    fun dpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    fun pxToDp(px: Int): Int {
        return (px / Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * A new file name on every call: the prefix and a millisecond stamp that never repeats.
     */
    fun createFilePath(prefix: String): String {
        lastFileStamp = maxOf(System.currentTimeMillis(), lastFileStamp + 1)
        return "${prefix}_$lastFileStamp.jpg"
    }
}
