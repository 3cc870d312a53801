package fr.solnenor.ecole

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File

/** Sauvegarde des données : après un partage, l'activité doit se ré-épingler au retour. */
object Export {
    /** Demande de ré-épinglage, traitée une fois par MainActivity.onResume. */
    @Volatile
    var repin = false

    /** Écrit la progression de chaque enfant dans un fichier et propose de le partager. */
    fun share(a: Activity, store: Store) {
        val o = JSONObject()
        for (k in KIDS) o.put(k.id, store.export(k))
        val f = File(File(a.cacheDir, "sauvegardes").apply { mkdirs() }, "sauvegarde-${store.today()}.json")
        f.writeText(o.toString())
        val uri = FileProvider.getUriForFile(a, a.packageName + ".fichiers", f)
        val send = Intent(Intent.ACTION_SEND).setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Épinglée, l'appli ne peut pas ouvrir le partage : désépinglée ici, ré-épinglée au retour.
        if (Kiosk.pinned(a)) { Kiosk.unpin(a); repin = true }
        a.startActivity(Intent.createChooser(send, "Sauvegarde"))
    }
}
