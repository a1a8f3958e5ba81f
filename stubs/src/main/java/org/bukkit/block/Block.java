// Stand-in for Bukkit's Block (Paper API is not served here): a block change is printed.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;

public class Block {
    private final Server server;
    private final Location location;

    public Block(Server server, Location location) {
        this.server = server;
        this.location = location;
    }

    public void setType(Material type) {
        server.print("[block] " + location + " -> " + type);
    }
}
