/*
 * Describes one computed route: its points, distance, ascent, optional maximum grade and profile,
 * plus flags and turn instructions that take defaults when omitted.
 */
package eu.belvinex.malichgo

data class ComputedRoute(
    val points: List<RoutePoint>,
    val distance: Int,
    val ascent: Int,
    val maximumGrade: Double?,
    val profile: String,
    val meetsBicycleLimit: Boolean = true,
    val instructions: List<TurnInstruction> = emptyList(),
    val gradeLimit: Int = 7,
    val requiresRecalculation: Boolean = false,
    val originalGpx: Boolean = false
)
