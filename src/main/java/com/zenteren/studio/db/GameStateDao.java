/*
 * Data-access interface for the game-state database; it declares no queries.
 */
package com.zenteren.studio.db;

public interface GameStateDao {
}
