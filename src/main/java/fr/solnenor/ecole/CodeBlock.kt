package fr.solnenor.ecole

/** Bloc de code : la commande et son nombre de répétitions consécutives. */
class CodeBlock(val cmd: Char, var count: Int = 1)
