package extensions

import android.view.View
import reactive.Subject

/** The view's clicks as a stream: each click emits Unit. Replaces the view's click listener. */
fun View.clicks(): Subject<Unit> = Subject<Unit>().also { clicks -> setOnClickListener { clicks.emit(Unit) } }
