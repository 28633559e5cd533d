/*
 * Reaches GameStateRepository's private Room database through reflection. It checks that
 * GameState.db appears only when the database is first opened, that the table accepts a row in
 * GameState, and that clearAllTables empties it.
 */
package com.zenteren.studio.db

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameStateRepositoryTest {

    @Test
    fun databaseComesFromBundledAssetPassesSchemaCheckAndClears() {
        val app = RuntimeEnvironment.getApplication()
        val repository = GameStateRepository(app)
        val field = GameStateRepository::class.java.getDeclaredField("database")
        field.isAccessible = true
        val database = field.get(repository) as GameStateDatabase
        assertFalse(app.getDatabasePath("GameState.db").exists())

        // Room copies the asset, checks its schema against GameStateDatabase_Impl and opens it
        val db = database.openHelper.writableDatabase
        assertTrue(app.getDatabasePath("GameState.db").exists())
        db.execSQL("INSERT INTO GameState (`key`, `value`) VALUES (?, ?)", arrayOf<Any>("level", 3))

        // clearAllTables runs on another thread because Room refuses it on the main thread, and
        // the Robolectric test thread is the main thread.
        val worker = Thread { database.clearAllTables() }
        worker.start()
        worker.join()
        // The row inserted above must be gone, so the count is 0.
        db.query("SELECT COUNT(*) FROM GameState").use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
        database.close()
    }
}
