/*
 * Declares the Mode enum with three constants: SCAN, WORK, REVIEW.
 */
package fr.solnenor.ecole

enum class Mode { SCAN, WORK, REVIEW }
