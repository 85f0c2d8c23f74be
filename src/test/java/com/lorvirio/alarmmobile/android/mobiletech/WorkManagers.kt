package com.lorvirio.alarmmobile.android.mobiletech

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers

/**
 * Initialises WorkManager for this test's application, as WorkManager's own start-up provider does in a merged build,
 * running work on a background thread of its own. The instance a previous test left behind is dropped first.
 */
fun initWorkManager(context: Context) {
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
}

/** The input data of the work enqueued with [tag], as WorkManager stored it. */
fun enqueuedInput(context: Context, tag: String): List<Data> {
    val workManager = WorkManagerImpl.getInstance(context)
    // Waits for the enqueue operations before it, then reads off the main thread, as Room requires.
    workManager.getWorkInfosByTag(tag).get(10, TimeUnit.SECONDS)
    val database = workManager.workDatabase
    return Executors.newSingleThreadExecutor().submit<List<Data>> {
        database.workTagDao().getWorkSpecIdsWithTag(tag).map { database.workSpecDao().getWorkSpec(it)!!.input }
    }.get(10, TimeUnit.SECONDS)
}

/** Runs one worker of [type] with [input] as WorkManager would, and waits for its result. */
fun runWorker(context: Context, type: Class<out ListenableWorker>, input: Data = Data.EMPTY): ListenableWorker.Result {
    val direct = Executor { it.run() }
    val done = { CallbackToFutureAdapter.getFuture<Void?> { it.set(null) } }
    val parameters = WorkerParameters(
        UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct, Dispatchers.Unconfined,
        WorkManagerImpl.getInstance(context).workTaskExecutor, WorkManagerImpl.getInstance(context).configuration.workerFactory,
        ProgressUpdater { _, _, _ -> done() }, ForegroundUpdater { _, _, _ -> done() },
    )
    val worker = type.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(context, parameters)
    return worker.startWork().get(20, TimeUnit.SECONDS)
}
