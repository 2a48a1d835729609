// Stand-in for Compose Foundation's isSystemInDarkTheme (not served here).
package androidx.compose.foundation

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

@Composable
fun isSystemInDarkTheme(): Boolean {
    val uiMode = Composer.current!!.context.resources.configuration.uiMode
    return uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
