package reactive

/** A running subscription to a Subject; dispose() stops its deliveries. */
fun interface Subscription {
    fun dispose()
}

/** A plain subject: emit() hands a value to every current subscriber. */
open class Subject<T> {
    private val subscribers = mutableListOf<(T) -> Unit>()

    fun emit(value: T) {
        subscribers.toList().forEach { it(value) }
    }

    fun subscribe(subscriber: (T) -> Unit): Subscription {
        subscribers += subscriber
        return Subscription { subscribers -= subscriber }
    }
}

/** Holds subscriptions until dispose() releases them all. */
class CompositeSubscription : Subscription {
    private val subscriptions = mutableListOf<Subscription>()

    fun add(subscription: Subscription) {
        subscriptions += subscription
    }

    override fun dispose() {
        subscriptions.forEach { it.dispose() }
        subscriptions.clear()
    }
}
