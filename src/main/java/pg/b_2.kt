package pg

import reactive.Subject

/** The subject type under the name the session list uses: d emits, F subscribes. */
class b_2<T> : Subject<T>() {
    fun d(value: T) = emit(value)

    fun F(subscriber: (T) -> Unit): tf.c_2 = tf.c_2(subscribe(subscriber))
}
