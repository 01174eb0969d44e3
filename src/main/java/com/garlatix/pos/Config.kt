package com.garlatix.pos

/** Build-time defaults. */
object Config {
    /**
     * Fallback for Prefs.siteUrl when no URL is stored.
     */
    const val DEFAULT_URL = "https://store.vendor.example/"

    /** Host suffixes treated as trusted. */
    val TRUSTED_SUFFIXES = listOf("vendor.example")
}
