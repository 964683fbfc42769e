/*
 * Refreshes the agenda widget in the background. The worker checks for a stored token, fetches the
 * agenda JSON and turns each outcome into a status passed to AgendaWidget.push, which writes it
 * into every placed widget and redraws. The companion enqueues work under two unique names, so
 * repeated calls never stack duplicate jobs. A 401 clears the shared sign-in in Prefs, and later
 * runs then stop at the token check without calling the API.
 */
package com.teldenex.loadout.widget

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.teldenex.loadout.data.ApiException
import com.teldenex.loadout.data.LoadoutApi
import com.teldenex.loadout.data.Prefs
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONException

/**
 * Background refresh of the Agenda widget: every 30 min (network required) and on
 * demand. Fetches the agenda JSON, then pushes the new status + JSON into the
 * widget's Glance state, which re-renders it. Always reports success.
 */
class AgendaRefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Without a token there is nothing to fetch, so the widget switches to the signed-out view
        // and the API is never called.
        if (Prefs.token(applicationContext) == null) {
            AgendaWidget.push(applicationContext, AgendaWidget.Status.SIGNED_OUT, null)
            return Result.success()
        }
        try {
            val json = LoadoutApi.agendaJson(applicationContext)
            AgendaWidget.push(applicationContext, AgendaWidget.Status.OK, json)
        } catch (e: ApiException) {
            // Only 401 counts as lost sign-in; every other HTTP status keeps the token and is
            // shown as an error.
            if (e.status == 401) {
                // Unauthorized — drop the stored sign-in.
                Prefs.setSignIn(applicationContext, null, null)
                AgendaWidget.push(applicationContext, AgendaWidget.Status.SIGNED_OUT, null)
            } else {
                // Keep showing the last good agenda; just flag the failure.
                AgendaWidget.push(applicationContext, AgendaWidget.Status.ERROR, null)
            }
        } catch (_: IOException) {
            AgendaWidget.push(applicationContext, AgendaWidget.Status.OFFLINE, null)
        } catch (_: JSONException) {
            // Malformed payload — never replace a good agenda with garbage.
            AgendaWidget.push(applicationContext, AgendaWidget.Status.ERROR, null)
        }
        // Failures are reported through the widget status instead, so WorkManager never retries
        // with backoff; the next scheduled run acts as the retry.
        return Result.success()
    }

    companion object {
        private const val PERIODIC = "agenda-refresh"
        private const val NOW = "agenda-refresh-now"

        /** Schedule / keep the 30-minute periodic refresh. */
        fun schedule(context: Context) {
            // KEEP below means repeated calls leave an already-enqueued periodic job and its
            // timing untouched, rather than restarting the 30-minute clock.
            val request = PeriodicWorkRequestBuilder<AgendaRefreshWorker>(30, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        /** Fire an immediate refresh, replacing any pending one. */
        fun refreshNow(context: Context) {
            // This request has no network constraint, so it runs at once even when offline.
            val request = OneTimeWorkRequestBuilder<AgendaRefreshWorker>().build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE, request)
        }

        /** Cancel periodic refresh. */
        fun cancel(context: Context) {
            // Only the periodic job is cancelled; an immediate request under the other name still
            // runs.
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
        }
    }
}
