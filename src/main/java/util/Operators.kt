package util

import com.google.android.material.appbar.AppBarLayout
import reactive.CompositeSubscription
import reactive.Subscription

operator fun CompositeSubscription.plusAssign(subscription: Subscription) = add(subscription)

/** Raises the app bar above a list that has items, and lays it flat otherwise. */
fun AppBarLayout.elevate(elevated: Boolean) {
    elevation = if (elevated) resources.displayMetrics.density * 4 else 0f
}
