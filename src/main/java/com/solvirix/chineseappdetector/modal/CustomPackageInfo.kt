/*
 * Holds one detected app's display data; every field stays null until the caller sets it.
 */
package com.solvirix.chineseappdetector.modal

import android.graphics.drawable.Drawable

class CustomPackageInfo {
    var appName: String? = null
    var packageName: String? = null
    var appIcon: Drawable? = null
    var appSize: String? = null
}
