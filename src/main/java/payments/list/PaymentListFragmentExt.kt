package payments.list

/** Takes the wallets out of the list, e.g. when they failed to load or their update failed. */
fun PaymentListFragment.hideAllWallets() = adapter.setWallets(listOf())
