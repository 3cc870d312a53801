package fr.solnenor.ecole

/** Vrai si la destination reste verrouillée tant que les maths ne sont pas
    faites : tout sauf les maths, l'accueil, l'espace parent et les profils. */
fun lockedUntilMaths(d: Dest): Boolean =
    d !is Dest.Maths && d !is Dest.Home && d != Dest.Parent && d != Dest.Profiles
