// Stand-in for PaperLib (io.papermc:paperlib, shaded by the plug-ins; not served here). The stand-in
// host is a Paper server, so there is nothing to suggest.
package shadow.io.papermc.paperlib;

import org.bukkit.plugin.Plugin;

public final class PaperLib {
    private PaperLib() {
    }

    public static void suggestPaper(Plugin plugin) {
        // Running on Paper already.
    }
}
