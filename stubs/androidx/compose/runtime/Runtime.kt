// Stand-in for the Compose runtime (not served here). A composition runs its content again from
// the top, on the main thread, after a state made in it changes. Calls are remembered by position
// within each layout; a slot of another kind is made anew. Layouts are real Android views, kept
// from one composition to the next.
package androidx.compose.runtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.Modifier
import kotlin.reflect.KProperty

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE)
annotation class Composable

interface MutableState<T> {
    var value: T
}

operator fun <T> MutableState<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value

operator fun <T> MutableState<T>.setValue(thisObj: Any?, property: KProperty<*>, value: T) {
    this.value = value
}

// Writing an equal value changes nothing.
fun <T> mutableStateOf(value: T): MutableState<T> = object : MutableState<T> {
    private val owner = Composer.current
    override var value = value
        set(newValue) {
            if (field != newValue) {
                field = newValue
                owner?.invalidate()
            }
        }
}

private class Remembered(var keys: List<Any?>, var value: Any?)

// The value is computed again when a key changes.
@Suppress("UNCHECKED_CAST")
private fun <T> rememberKeyed(keys: List<Any?>, calculation: () -> T): T {
    val slot = Composer.current!!.take({ it is Remembered }) { Remembered(keys, calculation()) } as Remembered
    if (slot.keys != keys) {
        slot.keys = keys
        slot.value = calculation()
    }
    return slot.value as T
}

@Composable
fun <T> remember(calculation: () -> T): T = rememberKeyed(emptyList(), calculation)

@Composable
fun <T> remember(key1: Any?, calculation: () -> T): T = rememberKeyed(listOf(key1), calculation)

@Composable
fun <T> remember(key1: Any?, key2: Any?, calculation: () -> T): T = rememberKeyed(listOf(key1, key2), calculation)

internal class Composer(val context: Context, root: ViewGroup, private val content: () -> Unit) {
    private class Node(val kind: String, val view: View) {
        val slots = ArrayList<Any?>()
    }

    private val rootNode = Node("root", root)
    private var slots = rootNode.slots
    private var cursor = 0
    private var emitted = ArrayList<View>()
    private var scheduled = false

    fun compose() {
        scheduled = false
        current = this
        try {
            group(rootNode, content)
        } finally {
            current = null
        }
    }

    fun invalidate() {
        if (!scheduled) {
            scheduled = true
            Handler(Looper.getMainLooper()).post(::compose)
        }
    }

    fun take(fits: (Any?) -> Boolean, create: () -> Any?): Any? {
        var value = slots.getOrNull(cursor)
        if (!fits(value)) {
            value = create()
            if (cursor < slots.size) slots[cursor] = value else slots.add(value)
        }
        cursor++
        return value
    }

    // Emits a layout's view, made once and fitted to the modifier and updated at every
    // composition. A layout with content holds exactly the views that its content emits.
    @Suppress("UNCHECKED_CAST")
    fun <V : View> node(kind: String, modifier: Modifier, create: (Context) -> V, update: (V) -> Unit, content: (() -> Unit)?) {
        val node = take({ it is Node && it.kind == kind }) { Node(kind, create(context)) } as Node
        val view = node.view as V
        view.layoutParams = (view.layoutParams ?: ViewGroup.MarginLayoutParams(0, 0)).apply {
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        view.setPadding(0, 0, 0, 0)
        modifier.applyTo(view)
        update(view)
        emitted.add(view)
        if (content != null) group(node, content)
    }

    private fun group(node: Node, content: () -> Unit) {
        val outer = Triple(slots, cursor, emitted)
        slots = node.slots
        cursor = 0
        emitted = ArrayList()
        content()
        slots.subList(cursor, slots.size).clear()
        val parent = node.view as ViewGroup
        if ((0 until parent.childCount).map(parent::getChildAt) != emitted) {
            parent.removeAllViews()
            emitted.forEach(parent::addView)
        }
        slots = outer.first
        cursor = outer.second
        emitted = outer.third
    }

    companion object {
        var current: Composer? = null
    }
}
