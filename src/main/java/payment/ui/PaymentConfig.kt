package payment.ui

/** The type of the confirm screen's pendingPaymentConfig, which nothing sets. */
class PaymentConfig
