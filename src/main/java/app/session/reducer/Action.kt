package app.session.reducer

/** An action the home dispatches to ActiveSessionReducer; payload is what it carries. */
open class Action<T>(val payload: T?)
