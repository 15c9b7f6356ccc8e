package com.obletor.callertracker.nav

import android.net.Uri

/**
 * Deep links into the app: **invitation links** and **lead context cards**.
 *
 * Accepted forms:
 *  - `calltracker://invite/{token}`
 *  - `calltracker://lead/{id}`
 *  - `http(s)://{host}/invite/{token}` on one of [HTTPS_HOSTS]
 */
object DeepLinks {

    /** Custom-scheme prefix. */
    const val SCHEME = "calltracker"

    /** The primary https host for invitation links. */
    const val HTTPS_HOST = "calls.callhost.example"

    /** Every https host whose invitation links are accepted. */
    val HTTPS_HOSTS: Set<String> = setOf(
        "calls.callhost.example",
        "mirror.callhost.example",
    )

    /**
     * For the custom scheme these are authorities. For http(s) links, "invite" is instead the
     * first path segment.
     */
    const val HOST_INVITE = "invite"
    const val HOST_LEAD = "lead"

    /** Something that should take the user to a real screen. */
    sealed class Link {
        /** An invitation carrying the service-issued invite [token]. */
        data class Invite(val token: String) : Link()

        /** A lead context card. [id] is expected to be the lead's server id. */
        data class Lead(val id: Long) : Link()
    }

    /**
     * Parses a `Uri` / URI string into a [Link], or `null` if it should not route anywhere.
     *
     * Rejects quietly rather than throwing on anything malformed.
     */
    fun parse(uri: Uri?): Link? = parse(uri?.toString())

    fun parse(raw: String?): Link? {
        val url = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val scheme = url.substringBefore("://", missingDelimiterValue = "").lowercase()
        if (scheme.isEmpty()) return null
        val rest = url.substringAfter("://")
        // Everything up to the first '/' is compared whole. "calls.callhost.example:443" therefore
        // is not in HTTPS_HOSTS.
        val authority = rest.substringBefore('/').lowercase()
        // Query and fragment are dropped, and empty segments are skipped. "invite//abc?x=1" gives
        // ["invite", "abc"].
        val path = if ('/' in rest) rest.substringAfter('/') else ""
        val segments = path.substringBefore('?').substringBefore('#')
            .split('/').map { it.trim() }.filter { it.isNotEmpty() }

        return when (scheme) {
            SCHEME -> when (authority) {
                // The token is taken as written, percent-escapes included. inviteUri encodes it,
                // so a token with reserved characters comes back escaped.
                HOST_INVITE -> segments.firstOrNull()?.let(Link::Invite)
                // Only a positive numeric id is a lead.
                HOST_LEAD -> segments.firstOrNull()?.toLongOrNull()?.takeIf { it > 0 }
                    ?.let(Link::Lead)
                else -> null
            }
            "http", "https" -> when {
                // Links on hosts not listed in HTTPS_HOSTS are not routed.
                authority !in HTTPS_HOSTS -> null
                // Segments after the token are ignored. "/invite/abc/extra" gives Invite("abc").
                segments.size >= 2 && segments[0] == HOST_INVITE -> Link.Invite(segments[1])
                else -> null
            }
            else -> null
        }
    }

    /** The custom-scheme URI for an invitation. */
    fun inviteUri(token: String): Uri = Uri.parse("$SCHEME://$HOST_INVITE/${Uri.encode(token)}")

    /** The custom-scheme URI for a lead context card. */
    fun leadUri(id: Long): Uri = Uri.parse("$SCHEME://$HOST_LEAD/$id")
}
