// Stand-in for the Paper API: a player the server knows of, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean hasPlayedBefore();

    boolean isOnline();

    boolean isBanned();
}
