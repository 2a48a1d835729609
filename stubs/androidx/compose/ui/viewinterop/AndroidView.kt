// Stand-in for Compose's AndroidView (not served here): factory makes the view once, and update
// runs on it at every composition.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    Composer.current!!.node("AndroidView", modifier, factory, update, null)
}
