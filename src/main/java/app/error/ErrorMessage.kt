package app.error

/** A message to show the user. */
class ErrorMessage private constructor(val text: String) {
    companion object {
        fun create(message: String) = ErrorMessage(message)
    }
}
