/*
 * Builds a bottom sheet dialog with an optional large title row and one medium row per item, each
 * padded 16dp on every side. The title and items are read only once, when the lazy sheet first
 * builds its content, so call the setters before the first getDialog call. Later setItems calls
 * change what getItems returns but not the rows shown. The click listener, by contrast, is looked
 * up at tap time, so replacing it still takes effect.
 */
package ui.bottomsheet

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog

/** A bottom sheet listing strings; tapping one calls the click listener with its index and closes. */
class ListBottomSheetBuilder(private val activity: Activity?) {
    private var title: String? = null
    private var items: List<String> = listOf()
    private var itemClickListener: ((View, Int) -> Unit)? = null
    /**
     * The activity must be non-null when this first runs. The rows' click handlers dismiss this
     * same sheet instance.
     */
    private val sheet by lazy { BottomSheetDialog(activity!!).apply { setContentView(content()) } }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setItems(items: List<String>) {
        this.items = items
    }

    fun setItemClickListener(listener: (View, Int) -> Unit) {
        itemClickListener = listener
    }

    fun getItems(): List<String> = items

    /** The same dialog on every call, built on the first. */
    fun getDialog(): BottomSheetDialog = sheet

    private fun content(): View {
        // Converts 16dp to pixels. For example, a density of 2.0 gives 32px of padding.
        val padding = (activity!!.resources.displayMetrics.density * 16).toInt()
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            fun row(text: String, appearance: Int) = TextView(activity).apply {
                this.text = text
                setTextAppearance(appearance)
                setPadding(padding, padding, padding, padding)
            }
            title?.let { addView(row(it, android.R.style.TextAppearance_Large)) }
            items.forEachIndexed { index, item ->
                addView(row(item, android.R.style.TextAppearance_Medium).apply {
                    setOnClickListener { view ->
                        itemClickListener?.invoke(view, index)
                        // The dismiss happens after the listener returns, so the listener runs
                        // while the sheet is still showing.
                        sheet.dismiss()
                    }
                })
            }
        }
    }
}
