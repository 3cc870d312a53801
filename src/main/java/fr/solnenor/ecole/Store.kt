package fr.solnenor.ecole

const val BONUS_CAP = 5
const val CINE_LOG_MAX = 200
const val CINE_SESSION_MIN = 20
const val CINE_UNLOCK_DAYS = 40
const val FORM_BEFORE = "avant145"
const val MATH_DAYS = 3
const val MATH_FORMS = 2
const val MAX_REWARDS = 100
const val TEAM_GOAL = 20

// Complément du nom avec élision : « d'… » devant une voyelle ou un h, sinon « de … ».
fun deName(name: String): String {
    // A blank name has no first letter, so it falls back to "de" with the name left as given; the
    // trim only affects this check.
    val l = name.trim().firstOrNull()?.lowercaseChar() ?: return "de $name"
    // Lowercasing first lets capitals elide too: "Inès" gives "d'Inès", "Tom" gives "de Tom".
    return if (l in "aeiouyhàâäéèêëîïôöùûüœæ") "d'$name" else "de $name"
}

// Enfants de la famille.
val KIDS = listOf(Kid("tom", "Tom", "CM2", "⚽", false, 3),
                  Kid("lina", "Lina", "CE1", "🎨", true, 1))

// Niveaux pour lesquels les histoires se lisent toutes seules.
val AUTO_READ_LEVELS = setOf("CP", "CE1")

// Répétition espacée : les jours d'écart entre deux révisions.
val REVIEW_DAYS = longArrayOf(1, 3, 7, 21)

// Durées de séance proposées pour le cinéma.
val CINE_MINUTES = listOf(10, 15, 20, 30, 45, 60)

val ACTIVITY_KEYS = setOf("mission", "coach", "dictee", "problemes", "tables", "games", "code")
