/*
 * Builds the game-state Room database from the application context and keeps it together with its
 * DAO; the constructor does all the work, and nothing else is exposed.
 */
package com.zenteren.studio.db;

import android.app.Application;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.internal.Intrinsics;


public final class GameStateRepository {
    private final GameStateDatabase database;
    private final GameStateDao gameStateDao;

    public GameStateRepository(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        RoomDatabase.Builder<GameStateDatabase> databaseBuilder = Room.databaseBuilder(application, GameStateDatabase.class, "GameState.db");
        // On first creation Room copies this prepackaged asset rather than starting empty, so the
        // asset must match the schema Room validates.
        databaseBuilder.createFromAsset("database/initialgamestate.db");
        GameStateDatabase gameStateDatabase = databaseBuilder.build();
        this.database = gameStateDatabase;
        this.gameStateDao = gameStateDatabase.gameStateDao();
    }

}
