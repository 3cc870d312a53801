package fr.solnenor.ecole

import android.content.Intent
import android.os.BatteryManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Indicateurs de la barre de statut : batterie du téléphone + libellés date/heure. */
object StatusInfo {

    /** État de batterie lu sur l'Intent `ACTION_BATTERY_CHANGED`, ou null si indisponible. */
    fun battery(intent: Intent?): Battery? {
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Missing extras read as -1; a zero scale would divide by zero.
        if (level < 0 || scale <= 0) return null
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // FULL counts as charging, so a full battery shows ⚡.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        // Integer division truncates: level 43 on scale 50 gives 86.
        return Battery((level * 100 / scale).coerceIn(0, 100), charging)
    }

    /** « lundi 1 juin » */
    fun date(at: Long): String =
        SimpleDateFormat("EEEE d MMMM", Locale.FRENCH).format(Date(at))

    /** « 17:42 » */
    fun time(at: Long): String =
        SimpleDateFormat("HH:mm", Locale.FRENCH).format(Date(at))

    /** Ligne batterie rendue dans la barre : « ⚡ 87 % » ou « 🔋 87 % ». */
    fun batteryText(b: Battery): String =
        (if (b.charging) "⚡" else "🔋") + " ${b.percent} %"
}
