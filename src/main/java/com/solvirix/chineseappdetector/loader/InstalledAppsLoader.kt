/*
 * Lists installed packages with flags 0, so each PackageInfo carries only basic fields, and every
 * read asks PackageManager afresh.
 */
package com.solvirix.chineseappdetector.loader

import android.content.pm.PackageInfo
import android.content.pm.PackageManager

class InstalledAppsLoader(val packageManager: PackageManager) {

    val allApps: List<PackageInfo>
        get() = packageManager.getInstalledPackages(0)
}
