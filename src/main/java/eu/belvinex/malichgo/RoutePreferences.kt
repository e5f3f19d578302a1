/*
 * Holds per-profile routing options, turns them into the string parameter map used for routing,
 * and stores them in SharedPreferences named route_options_ plus the profile. save and load must
 * use the same keys, and some keys differ from the property names, such as grade and maxDetour. A
 * new option needs a property, a save key, a load key and, where relevant, a parameter entry.
 */
package eu.belvinex.malichgo

import android.content.Context

data class RoutePreferences(
    val maximumGrade: Int = 7,
    val forest: Boolean = true,
    val water: Boolean = true,
    val cities: Boolean = true,
    val quiet: Boolean = true,
    val traffic: Boolean = true,
    val mainRoads: Boolean = true,
    val steps: Boolean = false,
    val ferries: Boolean = true,
    val unpaved: Boolean = false,
    val hikingPaths: Boolean = true,
    val considerGrade: Boolean = true,
    val maxDetourPercent: Int = 25,
    val planningSpeed: Int = 0
) {
    /**
     * Int.MAX_VALUE means no limit when grade is switched off.
     */
    val effectiveGradeLimit
        get() = if (considerGrade) maximumGrade else Int.MAX_VALUE
    /**
     * A planningSpeed of 0 or below selects the default, 15 for cycling and 5 otherwise.
     */
    fun speed(cycling: Boolean) = if (planningSpeed > 0) planningSpeed else if (cycling) 15 else 5
    /**
     * Flags become "1" or "0", and elevation is always considered when not cycling. Example:
     * cycling with considerGrade false and planningSpeed 0 gives consider_elevation 0, uphillcost
     * 200 and maxSpeed 15. prefer_hiking_paths is added only when not cycling.
     */
    fun parameters(cycling: Boolean, weight: Double = 1.0): HashMap<String, String> = hashMapOf(
        "consider_forest" to "${bit(forest)}",
        "consider_river" to "${bit(water)}",
        "consider_town" to "${bit(cities)}",
        "consider_noise" to "${bit(quiet)}",
        "consider_traffic" to "${bit(traffic)}",
        "avoid_unsafe" to "${bit(mainRoads)}",
        "allow_steps" to "${bit(steps)}",
        "allow_ferries" to "${bit(ferries)}",
        "avoid_unpaved" to "${bit(unpaved)}",
        "consider_elevation" to "${bit(!cycling || considerGrade)}",
        "uphillcost" to (if (cycling) "200" else "100"),
        "maxSpeed" to speed(cycling).toString(),
        "malich_weight" to weight.toString(),
        "add_beeline" to "0",
        "turnInstructionMode" to "2",
        "SAC_scale_limit" to "1"
    ).let { map ->
        if (!cycling) map["prefer_hiking_paths"] = "${bit(hikingPaths)}"
        map
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * following load sees the new values.
     */
    fun save(context: Context, profile: String) {
        context.getSharedPreferences("route_options_$profile", Context.MODE_PRIVATE).edit().apply {
            putInt("maxDetour", maxDetourPercent)
            putInt("planningSpeed", planningSpeed)
            putInt("grade", maximumGrade)
            putBoolean("considerGrade", considerGrade)
            putBoolean("forest", forest)
            putBoolean("water", water)
            putBoolean("cities", cities)
            putBoolean("quiet", quiet)
            putBoolean("traffic", traffic)
            putBoolean("mainRoads", mainRoads)
            putBoolean("steps", steps)
            putBoolean("ferries", ferries)
            putBoolean("unpaved", unpaved)
            putBoolean("hikingPaths", hikingPaths)
            apply()
        }
    }

    companion object {
        /**
         * Missing keys fall back to the constructor defaults, except steps, which defaults to true
         * only for the profile Wandern. A stored grade outside 3..15 is clamped, so 20 loads as
         * 15.
         */
        fun load(context: Context, profile: String): RoutePreferences {
            val p = context.getSharedPreferences("route_options_$profile", Context.MODE_PRIVATE)
            return RoutePreferences(
                maximumGrade = p.getInt("grade", 7).coerceIn(3, 15),
                forest = p.getBoolean("forest", true),
                water = p.getBoolean("water", true),
                cities = p.getBoolean("cities", true),
                quiet = p.getBoolean("quiet", true),
                traffic = p.getBoolean("traffic", true),
                mainRoads = p.getBoolean("mainRoads", true),
                steps = p.getBoolean("steps", profile == "Wandern"),
                ferries = p.getBoolean("ferries", true),
                unpaved = p.getBoolean("unpaved", false),
                hikingPaths = p.getBoolean("hikingPaths", true),
                considerGrade = p.getBoolean("considerGrade", true),
                maxDetourPercent = p.getInt("maxDetour", 25),
                planningSpeed = p.getInt("planningSpeed", 0)
            )
        }
    }
}

private fun bit(value: Boolean) = if (value) 1 else 0
