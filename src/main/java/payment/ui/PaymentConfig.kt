package payment.ui

/** A payment that the checkout screen keeps pending; it carries nothing yet. */
class PaymentConfig
