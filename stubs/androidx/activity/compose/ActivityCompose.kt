// Stand-in for androidx.activity.compose (not served here): setContent composes into the
// activity's window; BackHandler takes back presses while enabled.
package androidx.activity.compose

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val root = FrameLayout(this)
    setContentView(root)
    Composer(this, root, content).compose()
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = Composer.current!!.context as ComponentActivity
    val callback = remember { ComponentActivity.BackCallback(enabled, onBack).also(activity.backCallbacks::add) }
    callback.enabled = enabled
    callback.onBack = onBack
}
