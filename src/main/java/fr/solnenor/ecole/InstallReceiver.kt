package fr.solnenor.ecole

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** reçoit le résultat de PackageInstaller.
 *
 *  Installation silencieuse ([QUIET]) : le statut est transmis à [AutoUpdate].
 *  Sinon, si Android demande une confirmation, on ouvre son dialogue.
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // -99 marks a missing status. In quiet mode it is still handed on.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -99)
        if (intent.getBooleanExtra(QUIET, false)) {
            AutoUpdate.onQuietResult(ctx, status)
            return
        }
        // Without the quiet flag, every other status is ignored.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // NEW_TASK is required to start an activity from a receiver context.
            if (confirm != null) ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        const val QUIET = "quiet"
    }
}
