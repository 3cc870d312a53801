package fr.solnenor.ecole

/** Sauvegarde des données : après un partage, l'activité doit se ré-épingler au retour. */
object Export {
    /** Demande de ré-épinglage, traitée une fois par MainActivity.onResume. */
    @Volatile
    var repin = false
}
