/*
 * Feeds a ListView from a list of DebuggerRow values that is replaced wholesale through submit.
 * getItemViewType maps each row kind to one of three type ids, so ListView only hands getView a
 * recycled view of the same kind; getView then reuses it or builds a fresh one and fills in the
 * row's data. Per-row isEnabled decides which rows react to taps. DetailRowView builds its child
 * views once in init, and bind only changes their text, styles and visibility.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.cloudx.sdk.R

/**
 * Renders the debugger's rows as three view kinds:
 *  - a section header with an uppercase title,
 *  - a centered message,
 *  - a detail row (title / subtitle on the left, trailing value, a ok/warning/error icon, an optional chevron).
 *
 * Spacing and sizes are given in dp and converted to px programmatically.
 */
internal class DebuggerListAdapter(private val context: Context) : BaseAdapter() {

    private var rows: List<DebuggerRow> = emptyList()

    /**
     * Stores the given list as is, without diffing, then makes the ListView re-query count, types
     * and views for every position.
     */
    fun submit(newRows: List<DebuggerRow>) {
        rows = newRows
        notifyDataSetChanged()
    }

    override fun getCount(): Int = rows.size
    override fun getItem(position: Int): DebuggerRow = rows[position]
    /**
     * Ids are positions, so an id stays with a slot, not with a row, across submit calls.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * ListView uses the view type as an index into its recycle bins, so this count must cover
     * every value getItemViewType returns (0 to 2).
     */
    override fun getViewTypeCount(): Int = 3

    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is DebuggerRow.Section -> TYPE_SECTION
        is DebuggerRow.Centered -> TYPE_CENTERED
        is DebuggerRow.Detail -> TYPE_DETAIL
    }

    /**
     * Returning false makes ListView ask isEnabled for each position instead of treating every row
     * as clickable.
     */
    override fun areAllItemsEnabled(): Boolean = false

    override fun isEnabled(position: Int): Boolean = rows[position].isEnabled

    /**
     * Section and Centered both recycle a plain TextView, so only their distinct type ids keep a
     * section from reusing a centered view's styling. The safe casts fall back to building a new
     * view when none is recycled.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = when (val row = rows[position]) {
        is DebuggerRow.Section -> (convertView as? TextView ?: sectionView()).apply { text = row.title }
        is DebuggerRow.Centered -> (convertView as? TextView ?: centeredView()).apply { text = row.text }
        is DebuggerRow.Detail -> (convertView as? DetailRowView ?: DetailRowView(context)).apply { bind(row) }
    }

    private fun sectionView(): TextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setTextColor(color(R.color.cloudx_debugger_section_text))
        setBackgroundColor(color(R.color.cloudx_debugger_background))
        gravity = Gravity.START or Gravity.BOTTOM
        setPadding(dp(16), dp(24), dp(16), dp(8))
        minHeight = dp(50)
        isAllCaps = true
    }

    private fun centeredView(): TextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setTextColor(color(R.color.cloudx_debugger_section_text))
        setBackgroundColor(color(R.color.cloudx_debugger_background))
        gravity = Gravity.CENTER
        setPadding(dp(16), dp(16), dp(16), dp(16))
    }

    private fun color(id: Int): Int = context.getColor(id)

    /**
     * Truncates rather than rounds: at density 2.75, dp(22) is 60.5 and becomes 60 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /** Custom row: title (+ subtitle) on the left, trailing value, a status icon, and an optional chevron. */
    private class DetailRowView(context: Context) : LinearLayout(context) {
        private val title = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(context.getColor(R.color.cloudx_debugger_row_text))
        }
        private val subtitle = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }
        private val value = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(context.getColor(R.color.cloudx_debugger_row_text))
            gravity = Gravity.END
        }
        private val status = ImageView(context)
        private val chevron = ImageView(context).apply {
            setImageResource(R.drawable.cloudx_ic_debugger_chevron)
        }

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(context.getColor(R.color.cloudx_debugger_row_background))
            minimumHeight = dp(56)
            setPadding(dp(16), dp(12), dp(16), dp(12))

            val textColumn = LinearLayout(context).apply {
                orientation = VERTICAL
                addView(title)
                addView(subtitle)
            }
            // Zero width with weight 1 lets the text column take whatever width the value, status
            // and chevron leave over.
            addView(textColumn, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(value, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(8)
            })
            addView(status, LayoutParams(dp(22), dp(22)).apply {
                marginStart = dp(12)
            })
            addView(chevron, LayoutParams(dp(14), dp(22)).apply {
                marginStart = dp(12)
            })
        }

        // Every child is set on each call because the view is recycled and must not keep the
        // previous row's text, style or visibility.
        fun bind(row: DebuggerRow.Detail) {
            title.text = row.title
            // The title is bold only when a subtitle sits under it.
            title.setTypeface(null, if (row.subtitle != null) Typeface.BOLD else Typeface.NORMAL)

            subtitle.text = row.subtitle
            subtitle.visibility = if (row.subtitle != null) VISIBLE else GONE
            subtitle.setTextColor(
                when (row.subtitleTone) {
                    DebuggerRow.Tone.Neutral -> context.getColor(R.color.cloudx_debugger_section_text)
                    DebuggerRow.Tone.Error -> context.getColor(R.color.cloudx_debugger_error)
                }
            )

            value.text = row.value
            value.setTypeface(null, if (row.valueEmphasis) Typeface.BOLD else Typeface.NORMAL)
            value.visibility = if (row.value != null) VISIBLE else GONE

            status.visibility = if (row.status != null) VISIBLE else GONE
            // The image is only set for a non-null status; the line above already hides the icon
            // otherwise, so the stale drawable is never seen.
            row.status?.let { st ->
                status.setImageResource(
                    when (st) {
                        DebuggerRow.Status.Ok -> R.drawable.cloudx_ic_debugger_check
                        DebuggerRow.Status.Warning -> R.drawable.cloudx_ic_debugger_warning
                        DebuggerRow.Status.Error -> R.drawable.cloudx_ic_debugger_x
                    }
                )
            }

            // INVISIBLE keeps the chevron's width and margin, so values and status icons line up
            // in rows with and without a click handler.
            chevron.visibility = if (row.onClick != null) VISIBLE else INVISIBLE
        }

        // The nested class has no access to the adapter's dp, so it repeats the same truncating
        // conversion here.
        private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
    }

    private companion object {
        /**
         * These are the ids returned by getItemViewType and must stay within 0 until
         * getViewTypeCount.
         */
        const val TYPE_SECTION = 0
        const val TYPE_CENTERED = 1
        const val TYPE_DETAIL = 2
    }
}
