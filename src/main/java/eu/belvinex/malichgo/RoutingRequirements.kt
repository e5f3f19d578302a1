/*
 * Creates one shared BicycleRoutingRequirements instance for use across this package.
 */
package eu.belvinex.malichgo

internal val bicycleRoutingRequirements = BicycleRoutingRequirements()
