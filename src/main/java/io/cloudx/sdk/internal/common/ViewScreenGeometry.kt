package io.cloudx.sdk.internal.common

import android.graphics.Rect
import android.view.View
import android.view.ViewParent
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pure-geometry helpers for screen-footprint tracking of views.
 */
internal object ViewScreenGeometry {
    /** Threshold under which a rotation delta counts as "lands on an axis-aligned quadrant". */
    private const val ROTATION_EPSILON_DEGREES: Float = 0.01f
    /**
     * Tolerance for treating scaleX and scaleY as exactly 1 once a non-zero quadrant rotation is
     * found.
     */
    private const val SCALE_EPSILON: Float = 0.01f

    /**
     * Returns the total rotation accumulated by [view] and all of its ancestors as one of
     * `{0, 90, 180, 270}`. Returns `null` when the total is not axis-aligned. When the total
     * is non-zero, also returns `null` if any view in the chain rotates along the X / Y axes
     * or has a non-unit scale, since the screen-footprint math cannot be exact in those cases.
     */
    fun totalAxisAlignedRotationOf(view: View): Int? {
        var total = view.rotation
        var parent: ViewParent? = view.parent
        var node: View? = parent as? View
        while (node != null) {
            total += node.rotation
            parent = node.parent
            node = parent as? View
        }

        // Double modulo maps negative totals into [0, 360); for example -90 becomes 270.
        val normalized = ((total % 360f) + 360f) % 360f
        // A total of 359.995 rounds to quadrant 4, which the later `% 4` folds back to 0.
        val rounded = (normalized / 90f).roundToInt()
        if (abs(normalized - rounded * 90f) > ROTATION_EPSILON_DEGREES) return null
        val quadrant = ((rounded % 4) * 90)
        // With no net rotation the loop below is skipped, so scale and X/Y rotation are not
        // checked on this path.
        if (quadrant == 0) return 0 // net rotation is zero; still axis-aligned

        node = view
        while (node != null) {
            // The walk starts at the view itself, so its own scale and X/Y rotation count as well
            // as its ancestors'.
            if (abs(node.scaleX - 1f) > SCALE_EPSILON) return null
            if (abs(node.scaleY - 1f) > SCALE_EPSILON) return null
            if (abs(node.rotationX) > ROTATION_EPSILON_DEGREES) return null
            if (abs(node.rotationY) > ROTATION_EPSILON_DEGREES) return null
            parent = node.parent
            node = parent as? View
        }
        return quadrant
    }

    /**
     * Computes the axis-aligned bounding rectangle that the view's local `[0, width] × [0, height]`
     * surface occupies on the screen, given its current [totalRotation]. Supports the four
     * axis-aligned quadrants `{0, 90, 180, 270}`; any other value is treated as 0. The caller is
     * expected to gate on [totalAxisAlignedRotationOf].
     */
    fun screenFootprintOf(
        locationOnScreen: IntArray,
        width: Int,
        height: Int,
        totalRotation: Int,
    ): android.graphics.Rect {
        val x = locationOnScreen[0]
        val y = locationOnScreen[1]
        val out = android.graphics.Rect()
        when (totalRotation) {
            // At 90 degrees the origin is the top-right corner, so the box spans height to the
            // left and width down.
            90 -> { out.left = x - height; out.top = y; out.right = x; out.bottom = y + width }
            180 -> {
                out.left = x - width
                out.top = y - height
                out.right = x
                out.bottom = y
            }

            270 -> {
                out.left = x
                out.top = y - width
                out.right = x + height
                out.bottom = y
            }

            else -> { // 0 (and guard for any non-quadrant)
                out.left = x
                out.top = y
                out.right = x + width
                out.bottom = y + height
            }
        }
        return out
    }

    /**
     * Intersects [visible] with the view's current screen footprint [footprint] and maps the
     * result into the view's `[0, width] × [0, height]` local coordinate system, where the view
     * was rotated by [totalRotation]. Returns [ViewExposureRectangle] in unrotated local
     * coordinates (origin top-left, `y` down), or `null` when no area is visible.
     */
    fun mapVisibleRectToLocal(
        visible: android.graphics.Rect,
        footprint: android.graphics.Rect,
        totalRotation: Int,
        width: Int,
        height: Int,
    ): ViewExposureRectangle? {
        // These are the bounds of the intersection of the visible rect and the footprint in screen
        // space.
        val x0 = max(visible.left, footprint.left)
        val y0 = max(visible.top, footprint.top)
        val x1 = min(visible.right, footprint.right)
        val y1 = min(visible.bottom, footprint.bottom)
        if (x1 <= x0 || y1 <= y0) return null

        // Each inset is the distance from a footprint edge to the clipped edge; a view at 90
        // degrees with wD=5 loses 5 from its local bottom.
        val wD = x0 - footprint.left
        val hD = y0 - footprint.top
        val wR = footprint.right - x1
        val hB = footprint.bottom - y1

        var left = 0
        var top = 0
        var right = 0
        var bottom = 0
        when (totalRotation) {
            // Screen insets are rotated back onto the unrotated local edges they cover.
            90 -> { left = hD; top = wR; right = width - hB; bottom = height - wD }
            180 -> { left = wR; top = hB; right = width - wD; bottom = height - hD }
            270 -> { left = hB; top = wD; right = width - hD; bottom = height - wR }
            else -> { left = wD; top = hD; right = width - wR; bottom = height - hB }
        }
        // The mapped insets can fall outside `[0, W] × [0, H]`; clamp them to the local
        // extents and require the resulting area to be positive.
        left = left.coerceIn(0, width)
        top = top.coerceIn(0, height)
        // Clamping right to at least left and bottom to at least top keeps the width and height
        // from going negative.
        right = right.coerceIn(left, width)
        bottom = bottom.coerceIn(top, height)
        if (right <= left || bottom <= top) return null
        return ViewExposureRectangle(
            x = left,
            y = top,
            width = right - left,
            height = bottom - top,
        )
    }
}
