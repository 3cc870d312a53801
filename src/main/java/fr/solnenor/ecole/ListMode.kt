/*
 * Lists the three modes a list can be shown in: LESSONS, DISCOVERY and LANGUAGES.
 */
package fr.solnenor.ecole

enum class ListMode { LESSONS, DISCOVERY, LANGUAGES }
