package findparking

import tracking.SheetTracker

/** Records that the nearby zones sheet reached the half-expanded state. */
fun onSheetHalfExpanded() = SheetTracker.halfExpanded()
