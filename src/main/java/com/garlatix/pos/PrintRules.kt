package com.garlatix.pos

/**
 * File-name rules deciding which downloaded files get printed.
 */
object PrintRules {
    // Only print ready files. *.part / *.tmp / *.download never match.
    private val patterns = listOf(
        Regex("^garlatix-invoice-.*\\.pdf$", RegexOption.IGNORE_CASE),
        Regex("^pagoole-return-\\d{4}-.*\\.pdf$", RegexOption.IGNORE_CASE),
        Regex("^pagooledirectprint-.*\\.pdf$", RegexOption.IGNORE_CASE)
    )

    /**
     * matches needs the whole name, ignoring case. "Garlatix-Invoice-7.PDF" prints;
     * "garlatix-invoice-7.pdf.part" does not.
     */
    fun shouldPrint(name: String) = patterns.any { it.matches(name) }

    /** Printed-folder name: the direct-print prefix becomes the plain "garlatix-" prefix. */
    fun archiveName(name: String) =
        name.replace(Regex("^pagooledirectprint-", RegexOption.IGNORE_CASE), "garlatix-")

    /** Sanitize an incoming filename: drop any path part and replace reserved characters. */
    fun sanitize(name: String): String {
        // Both separator kinds are stripped. For example, "a/b\\c:d.pdf" becomes "c_d.pdf".
        var n = name.substringAfterLast('/').substringAfterLast('\\')
        n = n.replace(Regex("[:*?\"<>|]"), "_").trim()
        // The timestamped fallback name matches no print pattern.
        if (n.isEmpty()) n = "download-${System.currentTimeMillis()}"
        return n
    }
}
