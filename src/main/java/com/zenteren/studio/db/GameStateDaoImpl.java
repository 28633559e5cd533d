package com.zenteren.studio.db;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.j0;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "cast", "RedundantSuppression"})
public final class GameStateDaoImpl implements GameStateDao {
  public GameStateDaoImpl(RoomDatabase __db) {
    new j0(__db) {};
    new j0(__db) {};
    new j0(__db) {};
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
