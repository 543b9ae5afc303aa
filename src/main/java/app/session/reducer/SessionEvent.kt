package app.session.reducer

/** Events the session cards emit. */
class SessionEvent {
    /** data: the session's id, or the Session itself for QUICK_PARK. */
    class SessionAction(val type: ActionType, val data: Any?) {
        enum class ActionType { ADD_TIME, SESSION_DETAIL_REQ, SESSION_EXPIRED, QUICK_PARK }
    }
}
