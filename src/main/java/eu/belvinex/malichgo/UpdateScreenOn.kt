package eu.belvinex.malichgo

/** Keeps the display awake while a download is running. */
internal suspend fun MainActivity.updateScreenOn(downloading: Boolean) {
    // When downloading is false the flag is cleared, so the display may sleep again.
    mapView.keepScreenOn = downloading
}
