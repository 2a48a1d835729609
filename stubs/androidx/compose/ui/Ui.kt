// Stand-in for Compose's Modifier and Alignment (not served here). A modifier is a chain of
// changes to the Android view that a layout emits.
package androidx.compose.ui

import android.view.Gravity
import android.view.View

interface Modifier {
    fun applyTo(view: View) {}

    companion object : Modifier
}

internal class ViewModifier(private val outer: Modifier, private val change: (View) -> Unit) : Modifier {
    override fun applyTo(view: View) {
        outer.applyTo(view)
        change(view)
    }
}

interface Alignment {
    class Horizontal internal constructor(internal val gravity: Int)

    companion object {
        val CenterHorizontally = Horizontal(Gravity.CENTER_HORIZONTAL)
    }
}
