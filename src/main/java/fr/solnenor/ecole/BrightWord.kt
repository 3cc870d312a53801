package fr.solnenor.ecole

/**
 * Un mot du catalogue, avec sa forme `en`, sa traduction `fr` et sa forme `gb`.
 */
data class BrightWord(val en: String, val fr: String, val gb: String)
