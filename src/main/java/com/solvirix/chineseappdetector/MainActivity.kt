/*
 * Scans the installed apps that are not system apps, keeps those whose package name appears in the
 * list from AppsDatabaseHelper, and shows the matches in a RecyclerView along with a count. On
 * launch, onCreate copies the bundled database if its file is missing, then sets up the toolbar,
 * ad banner and scan button. scanApps does the package and database work on a worker thread and
 * posts the list and a new adapter back to the UI thread. The adapter calls uninstall with a
 * position in chineseAppsList, which sets uninstallPending so that the next onResume rescans once.
 */
package com.solvirix.chineseappdetector

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.ktx.Firebase

import com.solvirix.chineseappdetector.adapter.ChineseAppsAdapter
import com.solvirix.chineseappdetector.database.AppsDatabaseHelper
import com.solvirix.chineseappdetector.listener.UninstallListener
import com.solvirix.chineseappdetector.loader.InstalledAppsLoader
import com.solvirix.chineseappdetector.modal.CustomPackageInfo

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

class MainActivity : AppCompatActivity(), UninstallListener {

    private lateinit var adapter: ChineseAppsAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Set only by uninstall and cleared in every onResume, so a rescan happens after an uninstall
     * attempt and not on each ordinary resume.
     */
    private var uninstallPending = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var dbHelper: AppsDatabaseHelper


    /**
     * The position must be a valid index into chineseAppsList, the same list the adapter was built
     * from. The pending flag is set before the launch, so the next onResume rescans even if the
     * user cancels the uninstall dialog.
     */
    override fun uninstall(position: Int) {
        val thisInfo = chineseAppsList[position]
        Log.e("Uninstalling", thisInfo.packageName)
        uninstallPending = true
        val bundle = Bundle()
        bundle.putString("application", thisInfo.appName)
        bundle.putString("packageName", thisInfo.packageName)
        firebaseAnalytics.logEvent("uninstall", bundle)
        val intent = Intent(Intent.ACTION_UNINSTALL_PACKAGE)
        val uri = Uri.fromParts("package", thisInfo.packageName, null)
        intent.data = uri
        // The resolve check means that when no activity handles ACTION_UNINSTALL_PACKAGE, nothing
        // is launched instead of an ActivityNotFoundException being thrown.
        if (intent.resolveActivity(packageManager) != null) startActivity(intent)

    }

    /**
     * Created lazily by the first findCachedView call and filled one id at a time.
     */
    private var viewCache: HashMap<Int, View>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The title is suppressed twice: once by turning off the action bar title and once by
        // blanking the toolbar's own title.
        setSupportActionBar(findCachedView(R.id.toolbar) as Toolbar?)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        (findCachedView(R.id.toolbar) as Toolbar).setTitle("")
        // statusBarColor exists only from API 21, so older devices keep the theme colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.main_color)
        }
        firebaseAnalytics = Firebase.analytics
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this) {}
        // Create an ad request.
        val adRequest = AdRequest.Builder().build()
        (findCachedView(R.id.adView) as AdView).loadAd(adRequest)
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (task.isSuccessful) task.result?.token
        }

        // The helper must be created before scanApps runs, because the worker thread reads
        // dbHelper.
        dbHelper = AppsDatabaseHelper(this)
        val dbFile = dbHelper.context.getDatabasePath("cad.db")
        // The copy runs only when cad.db is absent from the app's databases directory, so it
        // normally happens once, on the first launch.
        if (!dbFile.exists()) {
            try {
                dbHelper.copyDataBase()
                println("Copying sucess from Assets folder")
            } catch (e: IOException) {
                throw UninitializedPropertyAccessException(
                    "lateinit property firebaseAnalytics has not been initialized"
                )
            }
        }
        // Opens the database file, creating it if it does not exist yet
        SQLiteDatabase.openDatabase(
            dbFile.path,
            null,
            SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.CREATE_IF_NECESSARY
        ).close()
        // A vertical layout that is not reversed lists matches top to bottom in the order scanApps
        // found them.
        linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        (findCachedView(R.id.recyclerView) as RecyclerView).layoutManager = linearLayoutManager
        (findCachedView(R.id.scan_now) as Button).setOnClickListener {
            // The scan button logs the device fields and then scans with the progress bar shown.
            val bundle= Bundle()
            bundle.putString("MANUFACTURER",Build.MANUFACTURER)
            bundle.putString("BRAND",Build.BRAND)
            bundle.putString("DEVICE",Build.DEVICE)
            firebaseAnalytics.logEvent("scan_now", bundle)
            scanApps(true)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Returns true for the two handled items, and everything else goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_rating -> {
                val bundle= Bundle()
                bundle.putString("MANUFACTURER",Build.MANUFACTURER)
                bundle.putString("BRAND",Build.BRAND)
                bundle.putString("DEVICE",Build.DEVICE)
                firebaseAnalytics.logEvent("rate us", bundle)
                val uri = Uri.parse("market://details?id=$packageName")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                // It tries the market: scheme first, and if no store app can open it, it falls
                // back to the web listing for the same package id.
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }
                true
            }
            R.id.action_share -> {
                val bundle= Bundle()
                bundle.putString("MANUFACTURER",Build.MANUFACTURER)
                bundle.putString("BRAND",Build.BRAND)
                bundle.putString("DEVICE",Build.DEVICE)
                firebaseAnalytics.logEvent("share", bundle)
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Remove unwanted chinese applications and support your country. Checkout this cool app which will tell you about chinese applications installed in your device.\n https://play.google.com/store/apps/details?id=$packageName"
                )
                sendIntent.type = "text/plain"
                // A null chooser title shows the system's default chooser heading.
                startActivity(Intent.createChooser(sendIntent, null))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Looks up each id with findViewById once and stores the result. For example, the first
     * R.id.toolbar call fills the map, and later calls return that same View. A null result is
     * also stored, but map[id] then reads as null, so that id is looked up again on the next call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }


    /**
     * Replaced, not mutated, on the UI thread at the end of each scan, so uninstall positions
     * always refer to the list the current adapter shows.
     */
    private var chineseAppsList = ArrayList<CustomPackageInfo>()
    /**
     * The progress flag only decides whether the progress bar appears. The scan prompt view is
     * hidden either way, and the bar is hidden again when the results arrive.
     */
    fun scanApps(progress: Boolean) {
        val myLoader = InstalledAppsLoader(packageManager)
        if (progress)
        (findCachedView(R.id.progressBar) as ProgressBar).visibility = View.VISIBLE
        (findCachedView(R.id.scanNowView)as LinearLayout).visibility = View.GONE
        // The package scan, icon loading and database query run on the started thread. Only the
        // view updates are posted back with runOnUiThread.
        Thread(Runnable {

            val packageList = myLoader.allApps
            val userApps = ArrayList<CustomPackageInfo>()
            run {
                var i = 0
                val size = packageList.size
                while (i < size) {
                    val thisInfo = packageList[i]
                    // Kotlin's infix and binds tighter than !=, so this tests the FLAG_SYSTEM bit;
                    // any package with that bit set is skipped.
                    val isSysPackage =
                        thisInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
                    if (!isSysPackage) {
                        val customInfo = CustomPackageInfo()
                        customInfo.appName = thisInfo.applicationInfo.loadLabel(myLoader.packageManager).toString()
                        customInfo.packageName = thisInfo.packageName
                        customInfo.appIcon = thisInfo.applicationInfo.loadIcon(myLoader.packageManager)
                        // The size counts only the public APK file, and integer division
                        // truncates. For example, 5,500,000 bytes / 1024 = 5371, and 5371 / 1024 =
                        // 5, which gives "5 MB"; any file under 1 MiB shows as "0 MB".
                        val apkName = thisInfo.applicationInfo.publicSourceDir
                        //getting file size in megabytes
                        val size = File(apkName).length() / 1024 / 1024
                        customInfo.appSize = "$size MB"
                        userApps.add(customInfo)
                    }
                    i++
                }
            }
            /**
             * Getting from dataBase
             */
            val chinesePackageNames = dbHelper.allApps
            val chineseList = ArrayList<CustomPackageInfo>()
            // Each user app is compared against every stored name with a linear scan that stops at
            // the first equal string. An empty name list matches nothing, and a null list throws
            // on this thread. Matches keep the loader's order.
            for (customPackageInfo in userApps) {
                var isChinese = false
                if (chinesePackageNames!!.size != 0) {
                    for (s in chinesePackageNames) {
                        if (customPackageInfo.packageName == s) {
                            isChinese = true
                            break
                        }
                    }
                }
                if (isChinese) {
                    chineseList.add(customPackageInfo)
                }
            }
            // Views may only be touched on the main thread, so the result list, the new adapter,
            // the count text and the visibility changes are all applied inside this block.
            runOnUiThread {
                chineseAppsList = chineseList
                adapter = ChineseAppsAdapter(chineseAppsList, this@MainActivity)
                (findCachedView(R.id.recyclerView) as RecyclerView).adapter = adapter
                (findCachedView(R.id.recyclerView) as RecyclerView).visibility =
                    View.VISIBLE
                (findCachedView(R.id.txtcount) as TextView).visibility =
                    View.VISIBLE
                (findCachedView(R.id.txtcount) as TextView).text =
                    "You have ${chineseAppsList.size} chinese apps."

                (findCachedView(R.id.progressBar) as ProgressBar).visibility = View.GONE
                dbHelper.close()
            }
        }).start()
    }

    override fun onResume() {
        super.onResume()

        // After the user returns from the uninstaller, this rescans without the progress bar. On
        // the first launch the flag is false, so nothing runs until the scan button is pressed.
        if (uninstallPending) {
            scanApps(false)
        }
        uninstallPending = false
    }

}
