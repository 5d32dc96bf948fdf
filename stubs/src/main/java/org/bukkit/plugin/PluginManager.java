// Stand-in for the Paper 26.3 server API, which no registry serves.
package org.bukkit.plugin;

public interface PluginManager {

    void disablePlugin(Plugin plugin);
}
