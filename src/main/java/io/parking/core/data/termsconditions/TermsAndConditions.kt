package io.parking.core.data.termsconditions

/** A legal document; type is its title ("Terms of Service", "Privacy Policy"). */
data class TermsAndConditions(
    val id: String,
    val url: String,
    val type: String,
    val version: String,
    val accepted: Int,
    val required: Int,
    val content: String? = null,
    val updatedTimestamp: Long = 0
)
