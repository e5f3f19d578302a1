/*
 * Carries a maximum uphill grade percent and two route-preference flags, all defaulted.
 */
package eu.belvinex.malichgo

data class BicycleRoutingRequirements(
    val maximumUphillGradePercent: Double = 7.0,
    val preferScenicRoutes: Boolean = true,
    val avoidCityCentres: Boolean = true
)
