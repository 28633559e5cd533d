/*
 * Implementation of the empty DAO; the constructor ignores its database argument, and no type
 * converters are required.
 */
package com.zenteren.studio.db;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "cast", "RedundantSuppression"})
public final class GameStateDaoImpl implements GameStateDao {
  public GameStateDaoImpl(RoomDatabase __db) {
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
