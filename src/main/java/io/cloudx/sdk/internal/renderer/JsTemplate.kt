/*
 * Fills JavaScript templates. renderJsTemplate replaces each {{name}} with its mapped value in one
 * left-to-right pass, and toJavaScriptPlaceholderValue escapes a value for use inside a
 * single-quoted JavaScript string.
 */
package io.cloudx.sdk.internal.renderer

private const val PLACEHOLDER_START = "{{"
private const val PLACEHOLDER_END = "}}"

/**
 * For example, "a{{x}}b" with x mapped to "1" copies "a", finds the name x between indices 3 and
 * 4, appends "1", moves the cursor to 6 and copies "b", giving "a1b". A template without markers
 * is returned unchanged.
 */
internal fun renderJsTemplate(
    template: String,
    placeholders: Map<String, String>,
): String {
    val rendered = StringBuilder(template.length)
    var cursor = 0

    while (cursor < template.length) {
        val placeholderStart = template.indexOf(PLACEHOLDER_START, startIndex = cursor)
        if (placeholderStart == -1) {
            rendered.append(template, cursor, template.length)
            break
        }

        rendered.append(template, cursor, placeholderStart)
        val placeholderNameStart = placeholderStart + PLACEHOLDER_START.length
        // The search for the closing marker starts after the opening one, so "{{}}" yields an
        // empty name, and a name can't contain "}}".
        val placeholderEnd = template.indexOf(PLACEHOLDER_END, startIndex = placeholderNameStart)
        // An opening marker with no closing one throws IllegalArgumentException instead of being
        // copied as plain text.
        require(placeholderEnd != -1) {
            "Unterminated JavaScript placeholder at index $placeholderStart"
        }

        val placeholderName = template.substring(placeholderNameStart, placeholderEnd)
        // Every placeholder must be in the map; an unknown name throws instead of leaving the
        // marker or writing an empty string.
        val value = requireNotNull(placeholders[placeholderName]) {
            "Unknown JavaScript placeholder at index $placeholderStart: $placeholderName"
        }
        // Values are inserted as-is and not scanned again, so "{{" inside a value is never
        // expanded.
        rendered.append(value)
        // Resumes scanning just past the closing marker.
        cursor = placeholderEnd + PLACEHOLDER_END.length
    }

    return rendered.toString()
}

/**
 * Escapes for a single-quoted JavaScript string literal; double quotes pass through unchanged.
 */
internal fun String.toJavaScriptPlaceholderValue(): String {
    // Each character is examined once, so a backslash added as an escape is never escaped again.
    val escaped = StringBuilder(length)
    for (character in this) {
        // Backslash and single quote are escaped so they cannot end the literal. CR, LF, U+2028
        // and U+2029 are escaped because JavaScript treats them as line terminators.
        when (character) {
            '\\' -> escaped.append("\\\\")
            '\'' -> escaped.append("\\'")
            '\n' -> escaped.append("\\n")
            '\r' -> escaped.append("\\r")
            '\u2028' -> escaped.append("\\u2028")
            '\u2029' -> escaped.append("\\u2029")
            else -> escaped.append(character)
        }
    }
    return escaped.toString()
}
