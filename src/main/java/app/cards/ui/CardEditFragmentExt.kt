package app.cards.ui

/**
 * Runs when the view goes: the loaded card's observer holds that view, so it is removed; the
 * next view observes the card again.
 */
fun CardEditFragment.cleanUp() = viewModel.getCard().removeObservers(this)
