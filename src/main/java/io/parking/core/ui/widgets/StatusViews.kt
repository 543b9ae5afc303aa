package io.parking.core.ui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.passportparking.mobile.motu.R

/**
 * Covers a list while it loads, when it is empty or when its load failed (with a retry button);
 * gone once it loaded. noData sets the title and picture shown with the empty and error states.
 */
class StatusViews(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class State { LOADING, SUCCESS_LOAD, EMPTY, ERROR }

    interface RefreshHandler {
        fun retryLoad()
    }

    private val image = ImageView(context)
    private val title = TextView(context).apply { setTextAppearance(android.R.style.TextAppearance_Large) }
    private val message = TextView(context)
    private val progress = ProgressBar(context)
    private val retry = Button(context).apply { setText(R.string.retry) }
    private var refreshHandler: RefreshHandler? = null

    var state = State.LOADING
        private set

    init {
        // Opaque and clickable, so the list below neither shows through nor takes taps.
        context.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground)).run {
            setBackgroundColor(getColor(0, 0))
            recycle()
        }
        isClickable = true
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            listOf(image, title, message, progress, retry).forEach { addView(it) }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        retry.setOnClickListener { refreshHandler?.retryLoad() }
        noData(null, null)
        setState(State.LOADING)
    }

    fun setRefreshHandler(handler: RefreshHandler) {
        refreshHandler = handler
    }

    fun setState(state: State) {
        this.state = state
        visibility = if (state == State.SUCCESS_LOAD) View.GONE else View.VISIBLE
        val done = state == State.EMPTY || state == State.ERROR
        progress.visibility = if (state == State.LOADING) View.VISIBLE else View.GONE
        retry.visibility = if (state == State.ERROR) View.VISIBLE else View.GONE
        listOf(image, title, message).forEach { it.visibility = if (done) View.VISIBLE else View.GONE }
        if (title.text.isNullOrEmpty()) title.visibility = View.GONE
        if (image.drawable == null) image.visibility = View.GONE
        message.setText(if (state == State.ERROR) R.string.status_error else R.string.status_empty)
    }

    /** The title and picture of the empty and error states. */
    fun noData(text: String?, drawable: Drawable?) {
        title.text = text
        image.setImageDrawable(drawable)
        setState(state)
    }
}
