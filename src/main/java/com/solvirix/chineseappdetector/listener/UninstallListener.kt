/*
 * Callback for a row's uninstall button, given that row's adapter position.
 */
package com.solvirix.chineseappdetector.listener

interface UninstallListener {
    fun uninstall(position: Int)
}
