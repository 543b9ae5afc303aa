package document

/** What the document viewer shows: inline HTML content, or else the asset file named by url. */
data class DocumentArgs(val content: String?, val url: String?) {
    companion object {
        fun create(content: String? = null, url: String? = null) = DocumentArgs(content, url)
    }
}
