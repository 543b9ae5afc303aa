package app.session.reducer

import io.parking.core.data.session.Session

private fun repeatKey(session: Session) =
    "${session.zone.id},${session.vehicle?.id},${session.endTime.toEpochSecond() - session.startTime.toEpochSecond()}"

/**
 * Orders the sessions so that repeats (same zone, vehicle and duration) sit together, each group
 * where its first session was; no session is dropped.
 */
fun List<Session>.groupRepeats(): List<Session> = groupBy { repeatKey(it) }.values.flatten()
