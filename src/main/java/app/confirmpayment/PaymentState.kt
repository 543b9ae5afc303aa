package app.confirmpayment

/** What became of the session that the confirm screen asked the server for. */
sealed class PaymentState(val sessionId: Long)

/** The session exists but its payment is still being processed. */
class PaymentStateLoading(sessionId: Long) : PaymentState(sessionId)

/** The session exists but its payment failed. */
class PaymentStateError(sessionId: Long) : PaymentState(sessionId)

/** The session is started and paid. */
class PaymentStateSuccess(sessionId: Long) : PaymentState(sessionId)
