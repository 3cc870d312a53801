package fr.solnenor.ecole

import android.app.admin.DeviceAdminReceiver

// Récepteur d'administration d'appareil, sans comportement propre.
class Admin : DeviceAdminReceiver()
