/*
 * Lists eleven fixed block kinds, each with a name and a declaration ordinal.
 */
package fr.solnenor.ecole

enum class BlockKind { GRASS, DIRT, STONE, SAND, ICE, CHECK, GOAL, WOOD, LEAF, CLOUD, FLAG }
