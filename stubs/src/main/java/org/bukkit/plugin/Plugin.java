// Stand-in for Bukkit's Plugin (Paper API is not served here).
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    Logger getLogger();

    boolean isEnabled();
}
