package fr.solnenor.ecole

import org.json.JSONObject

// Un jeu : consigne, tolérances, sons, vibrations et étapes filtrables par niveau.

class MGame(
    val id: String,
    val title: String,
    val emoji: String,
    val kind: String,
    val consigne: String,
    val tol: JSONObject,
    val sound: JSONObject,
    val haptic: JSONObject,
    val steps: List<JSONObject>,
    val extra: JSONObject,
    val family: String = "montessori",
    val level: Int = 1,
    val minAge: Int = 7,         // âge minimum
) {
    /**
     * Level 1 gives two stars, level 2 gives three.
     */
    val stars = level + 1

    // Étapes du niveau demandé (une étape sans "level" vaut pour tous) ; toutes si aucune ne correspond.
    fun stepsFor(level: String) =
        steps.filter { it.optString("level", level) == level }.ifEmpty { steps }
}
