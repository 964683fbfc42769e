@file:JvmName("AgendaKt")

package com.teldenex.loadout.data

import org.json.JSONObject

/**
 * isNull covers both an absent key and an explicit JSON null; an empty string is also returned as
 * null.
 */
fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
