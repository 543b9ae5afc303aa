package util

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/** The coroutine contexts the view models launch their work in. */
class CoroutineContextProvider() {
    val io: CoroutineContext = Dispatchers.IO
}
