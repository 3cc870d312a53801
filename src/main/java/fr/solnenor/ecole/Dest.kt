/*
 * Defines a closed set of typed navigation destinations, each case carrying the arguments its
 * screen needs, most of them a Kid. Because Dest is sealed, a when over it can be exhaustive, so
 * any new case must be handled by every such when in the module. Data classes and data objects
 * give value equality, so destinations with equal fields compare equal.
 */
package fr.solnenor.ecole

/**
 * Représente une destination de navigation (une « route » typée).
 */
sealed class Dest {

    data class Home(val kid: Kid) : Dest()

    /**
     * Parent, Profiles and Duel are the only cases without a Kid; as data objects each has one
     * instance.
     */
    data object Parent : Dest()

    data object Profiles : Dest()

    data class Discover(val kid: Kid) : Dest()

    data class Train(val kid: Kid) : Dest()

    data class Stand(val kid: Kid) : Dest()

    data class Lessons(val kid: Kid) : Dest()

    data class LessonView(val kid: Kid, val id: String) : Dest()

    data class StoriesList(val kid: Kid) : Dest()

    data class StoryView(val kid: Kid, val id: String) : Dest()

    data class Tables(val kid: Kid) : Dest()

    data class ReadAloud(val kid: Kid) : Dest()

    data class Code(val kid: Kid) : Dest()

    data class CodeLevel(val kid: Kid, val n: Int) : Dest()

    data class CoachFr(val kid: Kid) : Dest()

    data class Coach(val kid: Kid) : Dest()

    /**
     * review defaults to false, so Quiz(kid, id) equals Quiz(kid, id, false), while true makes a
     * distinct destination.
     */
    data class Quiz(val kid: Kid, val id: String, val review: Boolean = false) : Dest()

    data class Experiments(val kid: Kid) : Dest()

    data class ExperimentView(val kid: Kid, val id: String) : Dest()

    data class Memory(val kid: Kid) : Dest()

    data class Maths(val kid: Kid) : Dest()

    data class Tracing(val kid: Kid) : Dest()

    data class Languages(val kid: Kid) : Dest()

    data class Rewards(val kid: Kid) : Dest()

    data class Gallery(val kid: Kid) : Dest()

    data class Escape(val kid: Kid) : Dest()

    data class Dictation(val kid: Kid) : Dest()

    data class Montessori(val kid: Kid) : Dest()

    data class MontessoriGame(val kid: Kid, val id: String) : Dest()

    data class Sons(val kid: Kid) : Dest()

    data class Match(val kid: Kid) : Dest()

    data class World(val kid: Kid) : Dest()
    /**
     * duo defaults to null, so Isles(kid) equals Isles(kid, null); any non-null string gives a
     * different destination.
     */
    data class Isles(val kid: Kid, val duo: String? = null) : Dest()
    data object Duel : Dest()
    data class Glisse(val kid: Kid) : Dest()
    data class Cards(val kid: Kid) : Dest()

    data class Blocs(val kid: Kid) : Dest()
    /**
     * Same null default for duo as Isles, so BlocsPlay(kid, 3) equals BlocsPlay(kid, 3, null).
     */
    data class BlocsPlay(val kid: Kid, val n: Int, val duo: String? = null) : Dest()

    data class Pousse(val kid: Kid) : Dest()

    data class Create(val kid: Kid) : Dest()

    data class SonsGame(
        val kid: Kid,
        val id: String,
        val level: Int,
    ) : Dest()

    data class Sequence(val kid: Kid) : Dest()

    data class Pont(val kid: Kid) : Dest()

    /**
     * Beyond kid only mode is required; page, resume and idea default to empty strings.
     */
    data class Art(
        val kid: Kid,
        val mode: String,
        val page: String = "",
        val resume: String = "",
        val idea: String = "",
    ) : Dest()

    data class Cap6(val kid: Kid) : Dest()

    data class Defi(val kid: Kid) : Dest()

    /**
     * tab defaults to 0 here and in Eco, so omitting it equals passing 0.
     */
    data class Shop(val kid: Kid, val tab: Int = 0) : Dest()

    data class Eco(val kid: Kid, val tab: Int = 0) : Dest()
    data class Serial(val kid: Kid) : Dest()
    data class Cine(val kid: Kid) : Dest()
    data class Heroes(val kid: Kid) : Dest()
    data class Errors(val kid: Kid) : Dest()
    data class Advent(val kid: Kid) : Dest()
    data class Problems(val kid: Kid) : Dest()
    data class Logic(val kid: Kid) : Dest()
    data class Sudoku(val kid: Kid) : Dest()
}

/** Une « route » typée : une destination de navigation. */
typealias Route = Dest
