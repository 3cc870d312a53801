/*
 * Four activity families, each carrying its French display title.
 */
package fr.solnenor.ecole

enum class Famille(val title: String) { APPRENDRE("Apprendre"), JOUER("Jouer"), CREER("Créer"), AUTRE("Autre") }
