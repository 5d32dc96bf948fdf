// Stand-in for the Paper 26.3 server API, which no registry serves.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {

    String getMinecraftVersion();

    PluginManager getPluginManager();
}
