// Stand-in for androidx.activity (not served here): back presses go to the newest enabled
// BackHandler, else to the system's default.
package androidx.activity

import android.app.Activity

open class ComponentActivity : Activity() {
    internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)

    internal val backCallbacks = ArrayList<BackCallback>()

    @Deprecated("Back presses go to BackHandler")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else super.onBackPressed()
    }
}
