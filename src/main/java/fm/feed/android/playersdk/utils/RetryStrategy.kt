/*
 * Selects how calculateDelay grows the wait between retry attempts.
 */
package fm.feed.android.playersdk.utils

enum class RetryStrategy {
    CONSTANT,
    LINEAR,
    EXPONENTIAL
}
