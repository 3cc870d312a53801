package fr.solnenor.ecole

/** Un mot à classer : son texte, et le bac où il va. */
data class SortItem(val text: String, val bin: Int)
