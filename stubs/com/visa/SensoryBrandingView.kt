// Stand-in for Visa's sensory branding view: plays no animation or sound.
package com.visa

import android.content.Context
import android.util.AttributeSet
import android.view.View

class SensoryBrandingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /** Plays nothing and calls onComplete at once. */
    fun play(onComplete: () -> Unit) {
        onComplete()
    }
}
