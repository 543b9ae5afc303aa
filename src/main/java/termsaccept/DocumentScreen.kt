package termsaccept

/** The three screens of the documents flow. */
enum class DocumentScreen {
    DEFAULT_DOCUMENTS_SCREEN,
    TERMS_AND_CONDITIONS_SCREEN,
    PRIVACY_POLICY_SCREEN
}
