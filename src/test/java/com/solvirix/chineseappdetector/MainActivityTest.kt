/*
 * Robolectric tests drive MainActivity through its screen: they install packages into the shadow
 * PackageManager, press the scan button, wait on the main looper for the new adapter, then read
 * the rows. install must run before the scan that should see the package, and handle registers an
 * activity so an implicit startActivity can resolve. awaitScan knows a scan finished only because
 * the RecyclerView's adapter object changes, so these helpers rely on each scan setting a new
 * adapter.
 */
package com.solvirix.chineseappdetector

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
        // The APK is an empty 3 MiB file, 3 * 1024 * 1024 = 3145728 bytes, which the scan test
        // expects shown as "3 MB".
        RandomAccessFile(apk, "rw").use { it.setLength(3L * 1024 * 1024) }
        packages.installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().also { app ->
                app.packageName = packageName
                // loadLabel returns nonLocalizedLabel when it is set, so this becomes the name
                // shown in the row.
                app.nonLocalizedLabel = label
                // The scan test expects an app with FLAG_SYSTEM not to be counted.
                app.flags = flags
                app.publicSourceDir = apk.path
            }
        })
    }

    private fun handle(filter: IntentFilter, component: ComponentName) {
        // CATEGORY_DEFAULT is needed because an implicit startActivity only resolves to activities
        // whose filter has it.
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, filter)
    }

    /** The scan posts its work back to the main looper from a thread: runs it when it comes. */
    private fun awaitScan(millis: Long = 10000) {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The adapter set before the wait is the marker: the loop ends once a different adapter
        // object is set, or after millis pass, so a scan that sets no new adapter costs the whole
        // wait.
        val before = list.adapter
        val end = System.currentTimeMillis() + millis
        do {
            // The sleep lets the scan thread run; runToEndOfTasks then runs what it posted to the
            // main looper.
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

    private fun selectMenuItem(id: Int) {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    }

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
        // Row 0 is read whichever app comes first, since both files are 3 MiB.
        assertEquals("3 MB", row(0).findViewById<TextView>(R.id.appSize).text.toString())
    }

    @Test
    fun rescanReadsTheAppsBeforeItPostsToTheMainThread() {
        install("cn.xender", "Xender")
        controller.setup()
        scan()
        shadowOf(Looper.getMainLooper()).idle()
        activity.scanApps(false)
        // Sleeps while the main looper has nothing queued, up to 1001 × 10 ms, so the scan thread
        // has already posted before TikTok is installed; the list without TikTok shows the apps
        // were read before posting.
        for (i in 0..1000) if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10)
        install("com.zhiliaoapp.musically", "TikTok")
        awaitScan()
        assertEquals(listOf("Xender"), names())
    }

    @Test
    fun launchCopiesTheBundledListOnlyWhenNoneIsThere() {
        val dbFile = context.getDatabasePath("cad.db")
        controller.setup()
        SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY).use {
            assertTrue(DatabaseUtils.queryNumEntries(it, "apps") > 0)
        }
        // The file is swapped for one holding only an empty kept table. The query below throws if
        // the second launch copied the asset over it, so it passes only when an existing file is
        // left alone.
        dbFile.delete()
        SQLiteDatabase.openOrCreateDatabase(dbFile, null).use { it.execSQL("CREATE TABLE kept (name TEXT)") }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY).use {
            assertEquals(0, DatabaseUtils.queryNumEntries(it, "kept"))
        }
    }

    @Test
    fun uninstallStartsThePackageInstallerWhereThereIsOne() {
        install("cn.xender", "Xender")
        controller.setup()
        scan()
        row(0).findViewById<View>(R.id.uninstall).performClick()
        // With no activity handling ACTION_UNINSTALL_PACKAGE, the click must start nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        val filter = IntentFilter(Intent.ACTION_UNINSTALL_PACKAGE).also { it.addDataScheme("package") }
        handle(filter, ComponentName("com.android.packageinstaller", "UninstallerActivity"))
        row(0).findViewById<View>(R.id.uninstall).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, intent.action)
        assertEquals("package:cn.xender", intent.dataString)
    }

    @Test
    fun resumeAfterAnUninstallScansOnceMore() {
        install("com.zhiliaoapp.musically", "TikTok")
        install("cn.xender", "Xender")
        controller.setup()
        scan()
        row(names().indexOf("TikTok")).findViewById<View>(R.id.uninstall).performClick()
        // The started intent is only recorded, so the test removes the package itself.
        packages.deletePackage("com.zhiliaoapp.musically")
        controller.pause().resume()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        awaitScan()
        assertEquals("You have 1 chinese apps.", count())
        assertEquals(listOf("Xender"), names())
        val adapter = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter
        // A second pause and resume with no uninstall pressed must not rescan: the adapter stays
        // the same object through a 500 ms wait.
        controller.pause().resume()
        awaitScan(500)
        assertSame(adapter, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter)
    }

    @Test
    fun rateOpensTheStoreAppOrElseTheWebPage() {
        controller.setup()
        selectMenuItem(R.id.action_rating)
        assertEquals("market://details?id=com.solvirix.chineseappdetector", shadowOf(activity).nextStartedActivity.dataString)
        // checkActivities(true) makes startActivity throw when nothing matches, so the market link
        // now fails and the http link must be tried, which the browser filter resolves.
        shadowOf(context).checkActivities(true)
        handle(IntentFilter(Intent.ACTION_VIEW).also { it.addDataScheme("http") }, ComponentName("com.android.browser", "Browser"))
        selectMenuItem(R.id.action_rating)
        assertEquals("http://play.google.com/store/apps/details?id=com.solvirix.chineseappdetector", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun shareOffersTheStoreLinkAsText() {
        controller.setup()
        selectMenuItem(R.id.action_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=com.solvirix.chineseappdetector"))
    }
}
