package io.cloudx.sdk.internal.debugger.ui

/**
 * A row in the debugger screen.
 */
internal sealed class DebuggerRow {

    /** Section header; never tappable. */
    data class Section(val title: String) : DebuggerRow()

    /** A single line of centered text. */
    data class Centered(val text: String) : DebuggerRow()

    /**
     * A list item with a title, an optional [value], and an optional [subtitle]
     * drawn in [subtitleTone]. [status] marks the row's state; [valueEmphasis]
     * emphasizes the value; a non-null [onClick] makes the row enabled.
     */
    data class Detail(
        val title: String,
        val value: String? = null,
        val subtitle: String? = null,
        val subtitleTone: Tone = Tone.Neutral,
        val status: Status? = null,
        val valueEmphasis: Boolean = false,
        val onClick: (() -> Unit)? = null,
    ) : DebuggerRow()

    /**
     * Status is optional on Detail; a null status gives the row no state marker, while these three
     * values are the only states a row can show.
     */
    enum class Status { Ok, Warning, Error }

    /** Colour treatment for [Detail.subtitle]: neutral or error. */
    enum class Tone { Neutral, Error }

    /**
     * Only a Detail with a non-null onClick is enabled; Section and Centered rows are always
     * disabled, whatever their content.
     */
    val isEnabled: Boolean get() = this is Detail && onClick != null
}
