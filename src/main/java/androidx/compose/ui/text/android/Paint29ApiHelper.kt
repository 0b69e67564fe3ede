/*
 * Forwards its arguments unchanged to two Android framework constructors, RenderNode and the
 * BoringLayout overload that takes useFallbackLineSpacing, returning each new object.
 */
package androidx.compose.ui.text.android

import android.graphics.RenderNode
import android.text.BoringLayout
import android.text.Layout
import android.text.TextPaint
import android.text.TextUtils

object Paint29ApiHelper {
    @JvmStatic
    fun createRenderNode(name: String?): RenderNode {
        return RenderNode(name)
    }

    @JvmStatic
    fun createBoringLayout(
        text: CharSequence,
        paint: TextPaint,
        width: Int,
        alignment: Layout.Alignment,
        spacingMult: Float,
        spacingAdd: Float,
        metrics: BoringLayout.Metrics,
        includePad: Boolean,
        ellipsize: TextUtils.TruncateAt?,
        ellipsizedWidth: Int,
        useFallbackLineSpacing: Boolean
    ): BoringLayout {
        // Arguments pass through in declared order; metrics describes the single line, so it
        // should be measured from this text and paint.
        return BoringLayout(
            text,
            paint,
            width,
            alignment,
            spacingMult,
            spacingAdd,
            metrics,
            includePad,
            ellipsize,
            ellipsizedWidth,
            useFallbackLineSpacing
        )
    }
}
