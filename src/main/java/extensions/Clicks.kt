package extensions

import android.view.View

/** The view's clicks as a stream: each click emits Unit. Replaces the view's click listener. */
fun View.clicks(): pg.b_2<Unit> = pg.b_2<Unit>().also { clicks -> setOnClickListener { clicks.d(Unit) } }
