// Stand-in for Compose's Color (not served here): an ARGB colour.
package androidx.compose.ui.graphics

@JvmInline
value class Color(internal val argb: Int) {
    companion object {
        val White = Color(android.graphics.Color.WHITE)
    }
}

fun Color.toArgb(): Int = argb
