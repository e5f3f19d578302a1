package eu.belvinex.malichgo

/**
 * One row of NavigationHints.read: the track index of the turn, the routing command and the
 * roundabout exit (0 outside roundabouts).
 */
data class TurnInstruction(val index: Int, val command: Int, val exit: Int)
