package app.session.reducer

data class ExtensionPolicy(val enabled: Boolean) {
    fun isEnabled() = enabled
}

/** The app's settings from the server. */
data class AppSettings(val extensionPolicy: ExtensionPolicy?)
