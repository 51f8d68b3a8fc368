package com.mivovio.sms

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Keeps the device reporting in and the forwarder alive.
 *
 * Runs every 15 minutes with a network constraint. When the device is paired it:
 *
 *  1. flushes any queued messages,
 *  2. sends a `heartbeat` so the server knows this device is alive,
 *  3. starts the forwarder service in case it is not running.
 */
class WatchdogWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val prefs = Prefs(ctx)
        if (!prefs.isPaired) return Result.success() // nothing to do until paired

        // Drain any backlog while we have the network anyway.
        UploadWorker.flush(ctx)

        // Report presence to the server; flushing may have unpaired the device.
        if (prefs.isPaired) ForwarderService.heartbeat(ctx)

        try {
            // Any exception from starting the service is swallowed, so this run still reports
            // success.
            ForwarderService.start(ctx)
        } catch (e: Exception) {
            // Starting the service from the background may be refused; ignored.
        }
        return Result.success()
    }

    companion object {
        private const val NAME = "topay-watchdog"

        fun schedule(context: Context) {
            // 15 minutes is the smallest interval WorkManager allows for periodic work.
            val request = PeriodicWorkRequest.Builder(WatchdogWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // KEEP leaves an already scheduled watchdog untouched, so rescheduling on every start
            // does not reset its timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
