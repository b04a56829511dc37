package com.solvirix.chineseappdetector

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val packages = shadowOf(context.packageManager)
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()

    private fun install(packageName: String, label: String, flags: Int = 0) {
        val apk = File(context.cacheDir, "$packageName.apk")
        RandomAccessFile(apk, "rw").use { it.setLength(3L * 1024 * 1024) }
        packages.installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().also { app ->
                app.packageName = packageName
                app.nonLocalizedLabel = label
                app.flags = flags
                app.publicSourceDir = apk.path
            }
        })
    }

    /** The scan posts its work back to the main looper from a thread: runs it when it comes. */
    private fun awaitScan(millis: Long = 10000) {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val before = list.adapter
        val end = System.currentTimeMillis() + millis
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        } while (list.adapter === before && System.currentTimeMillis() < end)
    }

    private fun scan() {
        activity.findViewById<View>(R.id.scan_now).performClick()
        awaitScan()
    }

    private fun count() = activity.findViewById<TextView>(R.id.txtcount).text.toString()

    private fun row(position: Int) =
        activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    private fun names() = (0 until activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        .map { row(it).findViewById<TextView>(R.id.appName).text.toString() }

    @Test
    fun launchShowsAnEmptyTitle() {
        controller.setup()
        assertEquals("", activity.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun scanListsTheInstalledAppsOfTheBundledList() {
        install("com.zhiliaoapp.musically", "TikTok")
        install("cn.xender", "Xender")
        install("com.example.notes", "Notes")
        install("com.tencent.mm", "WeChat", ApplicationInfo.FLAG_SYSTEM)
        controller.setup()
        scan()
        assertEquals("You have 2 chinese apps.", count())
        assertEquals(setOf("TikTok", "Xender"), names().toSet())
        assertEquals("3 MB", row(0).findViewById<TextView>(R.id.appSize).text.toString())
    }

    @Test
    fun launchCopiesTheBundledListOnlyWhenNoneIsThere() {
        val dbFile = context.getDatabasePath("cad.db")
        controller.setup()
        SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY).use {
            assertTrue(DatabaseUtils.queryNumEntries(it, "apps") > 0)
        }
        dbFile.delete()
        SQLiteDatabase.openOrCreateDatabase(dbFile, null).use { it.execSQL("CREATE TABLE kept (name TEXT)") }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY).use {
            assertEquals(0, DatabaseUtils.queryNumEntries(it, "kept"))
        }
    }
}
