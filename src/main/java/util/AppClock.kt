package util

import org.threeten.bp.OffsetDateTime

/** The app's clock. */
object AppClock {
    fun now(): OffsetDateTime = OffsetDateTime.now()
}
