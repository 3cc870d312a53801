package fr.solnenor.ecole

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Tâche de fond système : lance l'envoi Bright puis la vérification/installation de mise à jour
 * sur un thread séparé, et signale la fin du job au JobScheduler.
 */
class LearnJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            // Chaque étape est isolée : un échec de l'envoi n'empêche pas la mise à jour.
            runCatching { Sync.sendNow(applicationContext) }
            runCatching { AutoUpdate.maybeInstall(applicationContext) }
            // False requests no reschedule, even when a step has failed.
            jobFinished(params, false)
        }.apply { name = "yooz-maj"; start() }
        // True keeps the job alive after return; the worker thread must end it through
        // jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = false
}
