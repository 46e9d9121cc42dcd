package fm.feed.android.playersdk.utils

import kotlin.math.pow
import kotlinx.coroutines.delay

/**
 * Waits for the initial delay, then runs the given operation with a [RetryOperation] that carries
 * the retry settings.
 *
 * @param retries The number of times to retry.
 * @param initialDelay The delay before the operation is first run, in milliseconds.
 * @param initialIntervalMilli The base interval between retries in milliseconds.
 * @param retryStrategy enum RetryStrategy.  defaults to LINEAR
 * @param operation The block of code to run.
 */
suspend fun retryOperation(retries: Int = 100,
                           initialDelay: Long = 0,
                           initialIntervalMilli: Long = 1000,
                           retryStrategy: RetryStrategy = RetryStrategy.LINEAR,
                           operation: suspend RetryOperation.() -> Unit) {

    // The block runs once here. Further tries go through the RetryOperation receiver, which
    // carries the same block.
    delay(initialDelay)
    operation(RetryOperation(retries, initialIntervalMilli, retryStrategy, operation))
}

fun calculateDelay(tryNumber: Int, initialIntervalMilli: Long, retryStrategy: RetryStrategy): Long {
    return when (retryStrategy) {
        RetryStrategy.CONSTANT -> initialIntervalMilli
        // An interval of 1000 ms on try 3 gives 3000 ms.
        RetryStrategy.LINEAR -> initialIntervalMilli * tryNumber
        // An interval of 1000 ms on try 3 gives 8000 ms.
        RetryStrategy.EXPONENTIAL -> initialIntervalMilli * 2.0.pow(tryNumber).toLong()
    }
}
