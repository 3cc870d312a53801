/*
 * Records one use of a reward: its name, cost and time.
 */
package fr.solnenor.ecole

data class RewardUse(val name: String, val cost: Int, val time: Long)
