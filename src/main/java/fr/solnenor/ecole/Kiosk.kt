package fr.solnenor.ecole

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Mode kiosque : l'app s'épingle à l'écran (startLockTask). Avec Device Owner, l'épinglage est
 * autorisé d'avance, les fonctions système sont coupées et l'app devient l'accueil ; sans Device Owner,
 * c'est l'épinglage standard d'Android.
 */
object Kiosk {
    private const val HOME_ALIAS = "fr.solnenor.ecole.Home"

    /** Bump à chaque changement d'état d'épinglage, pour que Compose redessine la barre du haut. */
    val changes: MutableIntState = mutableIntStateOf(0)

    /** Épinglage actif, quel qu'en soit le niveau (verrouillé ou épinglé). */
    fun pinned(ctx: Context): Boolean = runCatching {
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).lockTaskModeState !=
            ActivityManager.LOCK_TASK_MODE_NONE
    }.getOrDefault(false)

    private fun dpm(ctx: Context) =
        ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /**
     * Any failure in the lookup counts as not owner.
     */
    fun owner(ctx: Context): Boolean = runCatching { dpm(ctx).isDeviceOwnerApp(ctx.packageName) }.getOrDefault(false)

    /** Rend l'appareil : quitte toute révision en cours, retire notre super-pouvoir, autorise l'accueil normal. */
    fun giveBack(a: Activity) {
        unpin(a)
        // Unpin must run before the owner is cleared, because setHome returns early once owner()
        // is false and would leave this app as home.
        runCatching { dpm(a).clearDeviceOwnerApp(a.packageName) }
        changes.intValue++
    }

    /** Démarre la révision : épingle l'activité et en fait l'accueil. */
    fun pin(a: Activity) {
        // Already pinned: only the home setting is reasserted. The counter is not bumped and the
        // lock task is not restarted.
        if (pinned(a)) { setHome(a, true); return }
        // Autorise explicitement l'épinglage silencieux quand on est propriétaire de l'appareil.
        if (owner(a)) runCatching {
            // Listing only this package lets startLockTask pin without asking the user. This
            // applies only while the app is device owner.
            val admin = ComponentName(a, Admin::class.java)
            dpm(a).setLockTaskPackages(admin, arrayOf(a.packageName))
            // setLockTaskFeatures exists only from API 28. Older versions keep the default lock
            // task features.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dpm(a).setLockTaskFeatures(admin, 0) // aucune fonction système (home, etc.)
            }
        }
        // A failure is swallowed and the home setting and counter still change, so pinned() is
        // what reports the real state.
        runCatching { a.startLockTask() }
        setHome(a, true)
        changes.intValue++
    }

    /** Sort de la révision : désépingle et rend l'accueil normal. */
    fun unpin(a: Activity) {
        runCatching { a.stopLockTask() }
        setHome(a, false)
        changes.intValue++
    }

    /** Déclare notre activité comme nouvel accueil (home) tant que l'épinglage est actif. */
    private fun setHome(a: Activity, on: Boolean) {
        // Without device owner this does nothing, in both directions.
        if (!owner(a)) return // pas de droit d'admin sinon
        runCatching {
            val admin = ComponentName(a, Admin::class.java)
            val home = ComponentName(a, HOME_ALIAS)
            if (on) {
                a.packageManager.setComponentEnabledSetting(
                    home, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
                val f = IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
                }
                dpm(a).addPersistentPreferredActivity(admin, f, home)
            } else {
                // This clears every persistent preferred activity of the package, not just the
                // home filter added above.
                dpm(a).clearPackagePersistentPreferredActivities(admin, a.packageName)
                a.packageManager.setComponentEnabledSetting(
                    home, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            }
        }
    }
}
