// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();
    Logger getLogger();
}
