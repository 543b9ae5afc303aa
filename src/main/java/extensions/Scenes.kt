package extensions

import android.app.Activity
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionManager

/** Enters this scene, with the default transition when none is given; nothing without an activity. */
fun Scene.showScene(activity: Activity?, transition: Transition?) {
    if (activity == null) return
    if (transition == null) TransitionManager.go(this) else TransitionManager.go(this, transition)
}
