package com.obdavia.jiapu.network

/**
 * One setting for every host the app names: the Java system property `jiapu.server`, e.g.
 * `-Djiapu.server=http://127.0.0.1:8080/`. When it is set, [map] points a host URL at that server
 * (scheme, host and port replaced, path kept); when it is not, every host stays as given.
 */
object ServerHost {

    const val PROPERTY = "jiapu.server"

    private val ORIGIN = Regex("^[A-Za-z][A-Za-z0-9+.-]*://[^/]*")

    /** The chosen server, or null when none is set. */
    fun server(): String? = System.getProperty(PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }

    /** [url] on the chosen server; [url] itself when no server is set or it names no host. */
    fun map(url: String): String {
        val server = server() ?: return url
        val origin = ORIGIN.find(url) ?: return url
        return server.trimEnd('/') + url.substring(origin.range.last + 1)
    }
}
