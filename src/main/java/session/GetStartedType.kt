package session

/** How a new user gets started after accepting the documents; stored by its name. */
enum class GetStartedType {
    EMAIL,
    PHONE
}
