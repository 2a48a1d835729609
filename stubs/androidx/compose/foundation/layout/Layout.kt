// Stand-in for Compose's layouts (not served here): Box is a FrameLayout, Column a vertical
// LinearLayout; the modifiers set size and padding.
package androidx.compose.foundation.layout

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.ViewModifier
import androidx.compose.ui.unit.Dp

class PaddingValues(val start: Dp, val top: Dp, val end: Dp, val bottom: Dp)

// Insets in pixels.
class WindowInsets(val left: Int, val top: Int, val right: Int, val bottom: Int)

object Arrangement {
    class Vertical internal constructor(internal val gravity: Int)

    val Center = Vertical(Gravity.CENTER_VERTICAL)
}

fun Modifier.fillMaxSize(): Modifier = ViewModifier(this) {
    it.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
    it.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
}

fun Modifier.padding(all: Dp): Modifier = padding(PaddingValues(all, all, all, all))

/**
 * Negative padding is applied here, whereas Compose's padding rejects negative values.
 */
fun Modifier.padding(paddingValues: PaddingValues): Modifier = ViewModifier(this) {
    val density = it.resources.displayMetrics.density
    with(paddingValues) {
        // Dp values are truncated to whole pixels here, whereas Compose rounds them.
        it.setPadding(
            it.paddingLeft + (start.value * density).toInt(),
            it.paddingTop + (top.value * density).toInt(),
            it.paddingRight + (end.value * density).toInt(),
            it.paddingBottom + (bottom.value * density).toInt()
        )
    }
}

@Composable
fun Box(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Composer.current!!.node("Box", modifier, ::FrameLayout, {}, content)
}

/**
 * The alignment and arrangement have no defaults here, unlike Compose's Column, which defaults to
 * Start and Top.
 */
@Composable
fun Column(
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal,
    verticalArrangement: Arrangement.Vertical,
    content: @Composable () -> Unit
) {
    Composer.current!!.node("Column", modifier, ::LinearLayout, {
        it.orientation = LinearLayout.VERTICAL
        it.gravity = horizontalAlignment.gravity or verticalArrangement.gravity
    }, content)
}
