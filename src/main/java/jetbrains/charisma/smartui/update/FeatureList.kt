package jetbrains.charisma.smartui.update

import jetbrains.exodus.entitystore.Entity
import org.springframework.stereotype.Component

/** A "what's new" feature; the ids of those a user has seen are kept in the user's "seenFeatures" property. */
class Feature(val id: String) {
    fun saveAsSeen(user: Entity) = user.setProperty(SEEN, (seenBy(user) + id).joinToString(","))
}

/** The features listed in features.txt, one id a line. */
@Component("featureList")
class FeatureList {
    private val features = javaClass.getResource("features.txt")!!.readText().lines()
        .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map { Feature(it) }

    fun getUnseenFeatures(user: Entity): Iterable<Feature> = features.filter { it.id !in seenBy(user) }
}

private const val SEEN = "seenFeatures"

private fun seenBy(user: Entity) = (user.getProperty(SEEN) as String?).orEmpty().split(',').filter { it.isNotEmpty() }.toSet()
