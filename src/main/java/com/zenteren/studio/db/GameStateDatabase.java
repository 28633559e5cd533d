/*
 * Room database type with a single accessor for the game-state DAO.
 */
package com.zenteren.studio.db;

import androidx.room.RoomDatabase;

public abstract class GameStateDatabase extends RoomDatabase {
    public abstract GameStateDao gameStateDao();
}
