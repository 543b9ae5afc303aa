package tf

import reactive.Subscription

/** The subscription handle under the name the session list uses. */
class c_2(private val subscription: Subscription) : Subscription by subscription
