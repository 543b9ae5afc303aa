package io.parking.core.ui.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.google.android.material.button.MaterialButton

/** A button that shows a spinner over it while loading. */
class LoadingButton(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val button: Button? = MaterialButton(context)
    private val progress = ProgressBar(context).apply { visibility = View.GONE }

    init {
        addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).run {
            button?.text = getText(0)
            recycle()
        }
    }

    fun setButtonText(text: String) {
        button?.text = text
    }

    fun setButtonColor(color: Int) {
        button?.backgroundTintList = ColorStateList.valueOf(color)
    }

    /** While loading the spinner shows and the button can't be tapped. */
    fun setLoading(loading: Boolean) {
        button?.isClickable = !loading
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        button?.isEnabled = enabled
    }
}

/** A button that fades while disabled. */
class AlphaButton(context: Context, attrs: AttributeSet? = null) : MaterialButton(context, attrs) {
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.5f
    }
}
