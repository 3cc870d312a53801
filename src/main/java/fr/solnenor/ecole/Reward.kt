package fr.solnenor.ecole

// Une récompense du coffre : identifiant, nom affiché et coût.
data class Reward(val id: String, val name: String, val cost: Int)
