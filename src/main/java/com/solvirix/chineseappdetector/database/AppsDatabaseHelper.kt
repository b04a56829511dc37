/*
 * Copies the cad.db asset over whatever file is at its database path, then reads the package_name
 * column of its apps table through SQLiteOpenHelper. The empty onCreate and onUpgrade build no
 * tables, so allApps fails on a missing apps table unless copyDataBase ran first.
 */
package com.solvirix.chineseappdetector.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.io.FileOutputStream
import java.io.IOException

/** Reads the bundled list of package names, which copyDataBase puts in the databases folder. */
class AppsDatabaseHelper(val context: Context) : SQLiteOpenHelper(context, DB_NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    @Throws(IOException::class)
    fun copyDataBase() {
        val dbFile = context.getDatabasePath(DB_NAME)
        // The folder is made first because FileOutputStream fails when the databases folder does
        // not exist yet.
        dbFile.parentFile?.mkdirs()
        context.assets.open(DB_NAME).use { input ->
            FileOutputStream(dbFile).use { output -> input.copyTo(output) }
        }
    }

    val allApps: List<String>?
        get() {
            val list = ArrayList<String>()
            readableDatabase.rawQuery("SELECT package_name FROM apps", null).use { cursor ->
                while (cursor.moveToNext()) list.add(cursor.getString(0))
            }
            return list
        }

    companion object {
        private const val DB_NAME = "cad.db"
    }
}
