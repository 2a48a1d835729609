// Stand-in for Compose Material 3 (not served here): Scaffold is a FrameLayout handing its
// content the padding of its insets, Text a TextView, TextButton a clickable FrameLayout.
package androidx.compose.material3

import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp

class TextStyle(val fontSizeSp: Float)

class Typography(val bodyMedium: TextStyle = TextStyle(14f))

object MaterialTheme {
    val typography = Typography()
}

/**
 * contentWindowInsets has no default here, unlike Material 3's Scaffold.
 */
@Composable
fun Scaffold(
    topBar: @Composable () -> Unit = {},
    contentWindowInsets: WindowInsets,
    content: @Composable (PaddingValues) -> Unit
) {
    val composer = Composer.current!!
    val density = composer.context.resources.displayMetrics.density
    val padding = with(contentWindowInsets) {
        PaddingValues(Dp(left / density), Dp(top / density), Dp(right / density), Dp(bottom / density))
    }
    composer.node("Scaffold", Modifier.fillMaxSize(), ::FrameLayout, {}) {
        topBar()
        // The padding comes from the insets alone, whereas Material 3's Scaffold also adds the top
        // bar's height.
        content(padding)
    }
}

@Composable
fun Text(text: String, color: Color? = null, style: TextStyle = MaterialTheme.typography.bodyMedium) {
    Composer.current!!.node("Text", Modifier, ::TextView, {
        it.text = text
        if (color != null) it.setTextColor(color.toArgb())
        it.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.fontSizeSp)
    }, null)
}

@Composable
fun TextButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    Composer.current!!.node("TextButton", Modifier, ::FrameLayout, { it.setOnClickListener { onClick() } }, content)
}
