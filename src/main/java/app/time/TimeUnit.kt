/*
 * Adds a shortName extension to java.util.concurrent.TimeUnit that maps each of its seven
 * constants to a short unit label such as "ms" or "d".
 */
package app.time

import java.util.concurrent.TimeUnit
import kotlin.SinceKotlin
import kotlin.time.ExperimentalTime

@ExperimentalTime
@SinceKotlin("1.3")
fun TimeUnit.shortName(): String = when(this) {
    TimeUnit.NANOSECONDS -> "ns"
    TimeUnit.MICROSECONDS -> "us"
    TimeUnit.MILLISECONDS -> "ms"
    TimeUnit.SECONDS -> "s"
    TimeUnit.MINUTES -> "m"
    TimeUnit.HOURS -> "h"
    TimeUnit.DAYS -> "d"
}
