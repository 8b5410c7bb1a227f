package com.takusemba.spotlight

// Stand-in for the intro spotlight library's state listener (com.takusemba.spotlight 1.x),
// written from this app's calls: told when a spotlight starts and when it ends.
interface OnSpotlightStateChangedListener {
    fun onStarted()
    fun onEnded()
}
