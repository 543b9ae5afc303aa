package app.cards.ui

/**
 * Runs when the view goes: the loaded card's observer holds that view, so it is removed; the
 * next view observes the card again. The card may have been deleted here or found gone, so the
 * card list's "reload" flag is raised: the list shows the server's cards when it shows again.
 */
fun CardEditFragment.cleanUp() {
    viewModel.getCard().removeObservers(this)
    cardListSharedViewModel.getCardsChanged().value = true
}
