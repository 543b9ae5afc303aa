package io.parking.core.ui.widgets.payment

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/** The card number field. */
class CreditCardEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs)
