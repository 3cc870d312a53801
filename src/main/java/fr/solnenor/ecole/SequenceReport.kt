/*
 * Reports a "suite" result for the kid, then earns 1 only when ok.
 */
package fr.solnenor.ecole

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.reportSequence(store: Store, kid: Kid, ok: Boolean) {
    store.report(kid, "suite", ok); if (ok) store.earn(kid, 1)
}
