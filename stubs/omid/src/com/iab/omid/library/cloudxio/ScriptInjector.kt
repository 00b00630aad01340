// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.cloudxio), which no
// registry serves. It keeps only the members the SDK calls and records state in memory; it measures nothing.
package com.iab.omid.library.cloudxio

object ScriptInjector {
    /** Inserts [scriptContent] as a script element right after <head> (or at the start). */
    @JvmStatic
    fun injectScriptContentIntoHtml(scriptContent: String, html: String): String? {
        val tag = "<script type=\"text/javascript\">$scriptContent</script>"
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
        return if (head != null) {
            html.substring(0, head.range.last + 1) + tag + html.substring(head.range.last + 1)
        } else {
            tag + html
        }
    }
}
