package eu.belvinex.malichgo

// A negative percent disables the detour limit.
fun withinDetour(distance: Int, referenceDistance: Int, percent: Int): Boolean =
    percent < 0 || distance.toLong() * 100 <= referenceDistance.toLong() * (percent + 100)
