package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt

import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger
import java.util.Queue
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This class provides a queue for executing Bluetooth GATT characteristic operations.
 * Serially executes the operations in the queue, ensuring that only one operation is executed at a time.
 */
class GattCharacteristicOperationQueue {

    /**
     * An internal queue to hold the tasks to be executed.
     */
    private val queue: Queue<GattTask> = ConcurrentLinkedQueue()

    /**
     * Set when a task starts. Only finishCurrentTask or clear resets it, which keeps two tasks
     * from running at once.
     */
    private val isTaskRunning: AtomicBoolean = AtomicBoolean(false)

    /**
     * Adds a task to the queue. If no task is currently running, the new task is started immediately.
     *
     * @param task The task to add to the queue.
     */
    fun enqueue(task: () -> Unit) {
        val gattTask = GattTask(task)

        AlarmBluetoothLogger.d("Enqueuing GATT characteristic operation task to execute, isTaskRunning: ${isTaskRunning.get()}, GATT task id: ${gattTask.id}")

        // Offer before claiming the flag, so a finishCurrentTask that runs at the same time sees
        // the task and can start it.
        queue.offer(gattTask)
        // getAndSet lets exactly one caller win the flag and start a task; other callers leave
        // their task queued.
        if (!isTaskRunning.getAndSet(true)) {
            startNextTask()
        }
    }

    /**
     * Starts the next task in the queue. If the queue is empty, no task is started.
     */
    private fun startNextTask() {
        val task = queue.poll()
        if (task == null) {
            AlarmBluetoothLogger.w("startNewTask is called when the queue was empty or task polled was null")
            // Released, as no task runs to finish it.
            isTaskRunning.set(false)
            return
        }

        AlarmBluetoothLogger.d("Executing next GATT characteristic operation task, GATT task id: ${task.id}")

        // The flag stays set after invoke returns. Without a call to finishCurrentTask, later
        // tasks never run.
        task.task.invoke()
    }

    /**
     * Called when the current task has finished. Starts the next task in the queue if there is one.
     */
    fun finishCurrentTask() {
        AlarmBluetoothLogger.d("Finished current GATT characteristic operation task")

        // The flag is released, then claimed again, so a racing enqueue starts the next task or
        // leaves it here, never both.
        isTaskRunning.set(false)
        if (queue.isNotEmpty()) {
            if (!isTaskRunning.getAndSet(true)) {
                startNextTask()
            }
        }
    }

    /**
     * Drops pending tasks and releases the flag. A task already in progress is not stopped.
     */
    fun clear() {
        queue.clear()
        isTaskRunning.compareAndSet(true, false)
    }

    /**
     * Represents a GATT characteristic operation task to execute. This is a wrapper around a
     * lambda function that represents the task to perform.
     */
    private data class GattTask(val task: () -> Unit) {
        /**
         * Four characters only, used to tell tasks apart in log lines; ids may repeat.
         */
        val id = UUID.randomUUID().toString().take(4)
    }
}
