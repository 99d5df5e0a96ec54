/*
 * Spreads scheduled tasks over single-thread executors in turn. Each task stays bound to the
 * executor it was first given, so its runs are serialised, while different tasks run in parallel.
 * Worker threads are recorded per slot, which is what allThreads returns for health checks;
 * isShutdown, shutdownNow and join act on all the executors together.
 */
package z9.drivers

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * numThreads single-thread scheduled executors whose threads live in the given group; each task
 * goes to the next executor in turn, so a task always runs on one thread and never overlaps itself.
 */
class RoundRobinScheduledExecutorService(threadGroup: ThreadGroup, name: String, numThreads: Int) {

    /**
     * Zero or negative numThreads gives one executor.
     */
    private val size = numThreads.coerceAtLeast(1)

    // The current worker thread of each executor (a worker that died is replaced in its slot).
    private val threads = AtomicReferenceArray<Thread>(size)

    private val executors: List<ScheduledThreadPoolExecutor> = (0 until size).map { i ->
        val threadName = if (size == 1) name else "$name-$i"
        // The factory stores each new worker in its slot, so a worker that replaces a dead one
        // overwrites the old entry.
        ScheduledThreadPoolExecutor(1) { r -> Thread(threadGroup, r, threadName).also { threads.set(i, it) } }.apply {
            // Cancelled tasks are removed from the queue at once instead of waiting until their
            // scheduled time.
            removeOnCancelPolicy = true
            // Prestarting means every slot holds a thread immediately, so allThreads is complete
            // from the start.
            prestartAllCoreThreads()
        }
    }

    private val next = AtomicInteger()

    private fun nextExecutor(): ScheduledThreadPoolExecutor =
        executors[Math.floorMod(next.getAndIncrement(), size)]

    val allThreads: List<Thread>
        get() = (0 until size).mapNotNull { threads.get(it) }

    val isShutdown: Boolean
        get() = executors.any { it.isShutdown }

    fun scheduleWithFixedDelay(command: Runnable, initialDelay: Long, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
        nextExecutor().scheduleWithFixedDelay(command, initialDelay, delay, unit)

    fun shutdownNow() {
        for (executor in executors) executor.shutdownNow()
    }

    /** Waits up to millis in all for the executors to terminate (after shutdownNow). */
    fun join(millis: Int) {
        // A single deadline is shared by all executors; for example, with 10,000 ms and three
        // executors, a first executor taking 9,000 ms leaves 1,000 ms for the other two.
        val deadline = System.currentTimeMillis() + millis
        for (executor in executors) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) return
            executor.awaitTermination(remaining, TimeUnit.MILLISECONDS)
        }
    }
}
