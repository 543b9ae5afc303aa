package io.parking.core.ui.widgets.payment

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/** The expiry field ("MM/YY"): typing the month's second digit adds the "/"; a "/" typed after it is dropped. */
class ExpirationEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs) {
    init {
        addTextChangedListener(object : TextWatcher {
            private var deleting = false

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                deleting = after < count
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (!deleting && s.length == 2 && s.all { it.isDigit() }) s.append("/")
                s.indexOf("//").takeIf { it >= 0 }?.let { s.delete(it, it + 1) }
            }
        })
    }
}
