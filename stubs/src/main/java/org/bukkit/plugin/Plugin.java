// Stand-in for the Paper 26.3 server API, which no registry serves.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();
}
