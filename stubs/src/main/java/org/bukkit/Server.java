// Stand-in for the Paper server (Paper is not served here): the host that loads plug-in jars, ticks
// the main thread, keeps the world, players and entities, and reads console lines (see
// ../shared/STANDIN.md). `java -jar stand-in-server.jar [--web PORT] [--web-root DIR] PLUGIN.jar...`
// with the current folder as the server root. Tests drive the same host from Java.
package org.bukkit;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.advancement.Advancement;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Snowman;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    /** System.out, or UTF-8 standard output when the host runs as a program. */
    private static PrintStream out = System.out;

    private final Path root;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<BossBar> bossBars = new CopyOnWriteArrayList<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private volatile boolean stopping;
    private WebStandIn web;

    public Server(Path root) {
        this.root = root.toAbsolutePath().normalize();
        getWorld("world");
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(Path.of(""));
        Integer webPort = null;
        Path webRoot = null;
        List<Path> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--web" -> webPort = Integer.parseInt(args[++i]);
                case "--web-root" -> webRoot = Path.of(args[++i]);
                default -> jars.add(Path.of(args[i]));
            }
        }
        if (webPort != null) {
            server.startWeb(webPort, webRoot);
        }
        for (Path jar : jars) {
            try {
                server.load(jar);
            } catch (Exception ex) {
                server.print("[SEVERE] Could not load '" + jar + "': " + ex.getMessage());
            }
        }
        server.enableAll();
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.put(line);
                }
            } catch (IOException | InterruptedException ignored) {
                // End of input.
            }
            input.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (!server.stopping) {
            long started = System.nanoTime();
            server.tick();
            for (String line = input.poll(); line != null && !server.stopping; line = input.poll()) {
                server.console(line);
            }
            Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - started) / 1_000_000L));
        }
        server.stop();
        // As a real server's shutdown takes its time, requests that plug-ins sent while being
        // disabled get a moment to reach the web stand-in.
        Thread.sleep(1000L);
        System.exit(0);
    }

    // --- Host ---

    public Path getRoot() {
        return root;
    }

    /** One line of output: printed, and kept for tests. */
    public void print(String line) {
        lines.add(line);
        out.println(line);
    }

    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Ticks (as fast as it can) until a printed line contains the text, or the time is up. */
    public boolean waitFor(String text, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            if (lines().stream().anyMatch(line -> line.contains(text))) {
                return true;
            }
            tick();
            Thread.sleep(5L);
        }
        return false;
    }

    /** Starts the web stand-in on 127.0.0.1 (port 0: any free port). */
    public WebStandIn startWeb(int port, Path webRoot) throws IOException {
        web = new WebStandIn(this, port, webRoot);
        return web;
    }

    /** Loads a plug-in (a jar or a classes folder with plugin.yml) in its own class loader. */
    public JavaPlugin load(Path path) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {path.toUri().toURL()}, Server.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException("No plugin.yml in " + path);
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        if (plugins.stream().anyMatch(loaded -> loaded.getName().equals(description.getName()))) {
            throw new IllegalArgumentException("Ambiguous plugin name '" + description.getName() + "'");
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, loader, logger(description.getName()));
        description.getCommands().forEach((name, settings) -> {
            Map<String, Object> values = settings == null ? Map.of() : settings;
            Object aliases = values.getOrDefault("aliases", List.of());
            List<String> aliasList = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : List.of(String.valueOf(aliases));
            PluginCommand command = new PluginCommand(name, plugin, String.valueOf(values.getOrDefault("usage", "")),
                    (String) values.get("permission"));
            // A later plug-in declaring the same command name takes the label over here, and no
            // plugin:name label is added; Bukkit keeps the label with the first plug-in and also
            // registers the namespaced form.
            commands.put(name.toLowerCase(Locale.ROOT), command);
            aliasList.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
        description.getPermissions().forEach((node, settings) -> permissionDefaults.put(node,
                String.valueOf(settings == null ? "op" : settings.getOrDefault("default", "op")).toLowerCase(Locale.ROOT)));
        plugins.add(plugin);
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getLogger("standin." + System.identityHashCode(this) + "." + name);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Throwable thrown = record.getThrown();
                print("[" + record.getLevel() + "] [" + name + "] " + new SimpleFormatter().formatMessage(record)
                        + (thrown == null ? "" : ": " + thrown));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public void enableAll() {
        for (JavaPlugin plugin : plugins) {
            enable(plugin);
        }
    }

    public void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
            disable(plugin);
        }
    }

    public void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName());
        // As in Bukkit, the plugin counts as disabled while onDisable runs.
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** Disables every plug-in, last loaded first. */
    public void stop() {
        stopping = true;
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disable);
    }

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    public void tick() {
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    // --- Bukkit API ---

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    /**
     * This stub matches only the whole name, ignoring case; Paper's server falls back to the
     * online player whose name starts with the given text and is closest in length.
     */
    public Player getPlayer(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /**
     * An unknown name creates and keeps a new world in this stub, so it never returns null; Paper
     * returns null for a world that is not loaded.
     */
    public World getWorld(String name) {
        synchronized (worlds) {
            return worlds.computeIfAbsent(name, key -> new World(this, key));
        }
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * A fixed string in this stub; Paper reports the version of the server actually running.
     */
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    public PluginCommand getCommand(JavaPlugin plugin, String name) {
        PluginCommand command = commands.get(name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == plugin ? command : null;
    }

    /** plugin.yml's default for a declared node; an undeclared node is granted to ops only. */
    public boolean hasPermission(Player player, String node) {
        // Only true, false and "not op" are told apart here. Forms such as notop or !op, which
        // Bukkit reads as not-op, fall to the default and grant ops only.
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // Only these four vanilla commands exist in this stub, and every other label must belong
        // to an enabled plug-in; Paper also has the rest of the vanilla commands.
        switch (label) {
            case "save-all" -> sender.sendMessage("Saved the game");
            case "save-off" -> sender.sendMessage("Automatic saving is now disabled");
            case "save-on" -> sender.sendMessage("Automatic saving is now enabled");
            case "stop" -> {
                print("Stopping the server");
                stopping = true;
            }
            default -> {
                PluginCommand command = commands.get(label);
                if (command == null || !command.getPlugin().isEnabled()) {
                    sender.sendMessage("Unknown command. Type \"/help\" for help.");
                    return false;
                }
                if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
                    sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
                    return true;
                }
                try {
                    if (!command.getExecutor().onCommand(sender, command, label, args) && !command.getUsage().isEmpty()) {
                        sender.sendMessage(command.getUsage().replace("<command>", label));
                    }
                } catch (Throwable ex) {
                    command.getPlugin().getLogger().log(Level.SEVERE,
                            "Unhandled exception executing command '" + commandLine + "'", ex);
                    sender.sendMessage("An internal error occurred while attempting to perform this command");
                }
            }
        }
        return true;
    }

    /** A player leaves: the quit event first, while the player is still listed. */
    public void quit(Player player) {
        if (players.contains(player)) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            players.remove(player);
            bossBars.forEach(bar -> bar.getPlayers().remove(player));
            print(player.getName() + " left the game");
        }
    }

    // --- Console ---

    /** One console line (see STANDIN.md); runs on the main thread. */
    public void console(String line) {
        String[] w = line.strip().split("\\s+");
        if (w[0].isEmpty()) {
            return;
        }
        try {
            switch (w[0]) {
                case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
                case "quit" -> quit(player(w[1]));
                case "move" -> move(player(w[1]), w);
                case "give" -> {
                    ItemStack item = new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)),
                            w.length > 3 ? Integer.parseInt(w[3]) : 1);
                    player(w[1]).getInventory().addItem(item);
                    print("[give] " + w[1] + " " + item);
                }
                case "wear" -> wear(player(w[1]), Material.valueOf(w[2].toUpperCase(Locale.ROOT)));
                case "spawn" -> {
                    Class<? extends Entity> type = w[1].equals("snowman") ? Snowman.class : Zombie.class;
                    getWorld("world").spawn(location(getWorld("world"), w, w.length - 3), type)
                            .setCustomName(words(w, 2, w.length - 3));
                }
                case "tag" -> {
                    String name = words(w, 1, w.length - 1);
                    entity(name).getScoreboardTags().add(w[w.length - 1]);
                    print("[tag] " + name + " +" + w[w.length - 1]);
                }
                case "throw" -> throwSnowball(entity(words(w, 1, w.length - 3)), w);
                case "advance" -> {
                    print("[advance] " + w[1] + " minecraft:" + w[2]);
                    pluginManager.callEvent(new PlayerAdvancementDoneEvent(player(w[1]),
                            new Advancement(new NamespacedKey("minecraft", w[2]))));
                }
                case "look" -> look(player(w[1]));
                case "tab" -> tab(w[1], line.stripLeading().substring(line.stripLeading().indexOf(w[1]) + w[1].length() + 1));
                case "tg" -> {
                    if (web == null) {
                        throw new IllegalStateException("the web stand-in is not running (--web PORT)");
                    }
                    web.queueTelegram(line.strip());
                }
                case "wait" -> {
                    for (int i = 0; i < Double.parseDouble(w[1]) * 20; i++) {
                        tick();
                        Thread.sleep(50L);
                    }
                }
                default -> {
                    int colon = line.indexOf(": ");
                    Player player = colon > 0 ? getPlayer(line.substring(0, colon).strip()) : null;
                    if (player == null) {
                        dispatchCommand(console, line.strip());
                    } else if (line.substring(colon + 2).startsWith("/")) {
                        dispatchCommand(player, line.substring(colon + 3));
                    } else {
                        chat(player, line.substring(colon + 2));
                    }
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException ex) {
            print("[stand-in] cannot do '" + line + "': " + ex);
        }
    }

    /** Words from..to-1 of a console line, e.g. a custom name with spaces such as "Smoke Soldier". */
    private static String words(String[] w, int from, int to) {
        return String.join(" ", Arrays.copyOfRange(w, from, to));
    }

    private Player player(String name) {
        Player player = getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    /** A player, else an entity with that custom name. */
    private Entity entity(String name) {
        Player player = getPlayer(name);
        if (player != null) {
            return player;
        }
        synchronized (worlds) {
            return worlds.values().stream().flatMap(world -> world.getEntities().stream())
                    .filter(entity -> name.equals(entity.getCustomName())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no entity " + name));
        }
    }

    private static Location location(World world, String[] w, int from) {
        return new Location(world, Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }

    private void join(String name, boolean op) {
        if (getPlayer(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        Player player = new Player(this, name, op, new Location(getWorld("world"), 0.5, 64, 0.5));
        PlayerLoginEvent login = pluginManager.callEvent(new PlayerLoginEvent(player));
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print("[kick] " + name + ": " + ChatColor.stripColor(login.getKickMessage()));
            return;
        }
        players.add(player);
        print(name + " joined the game" + (op ? " (op)" : ""));
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void move(Player player, String[] w) {
        World world = w.length > 5 ? getWorld(w[5]) : player.getWorld();
        Location to = location(world, w, 2);
        if (pluginManager.callEvent(new PlayerMoveEvent(player, player.getLocation(), to)).isCancelled()) {
            print("[move] " + player.getName() + " cancelled, stays at " + player.getLocation());
        } else {
            player.setLocation(to);
            print("[move] " + player.getName() + " -> " + to);
        }
    }

    private void wear(Player player, Material material) {
        String name = material.name();
        int slot = name.endsWith("_BOOTS") ? 0 : name.endsWith("_LEGGINGS") ? 1 : name.endsWith("_CHESTPLATE") ? 2 : 3;
        player.getInventory().setArmor(slot, new ItemStack(material, 1));
        print("[wear] " + player.getName() + " " + material);
    }

    private void chat(Player player, String text) {
        // Unlike Paper, the chat event fires on the calling thread. Unless a listener cancels it,
        // the typed text goes out unchanged to every online player.
        if (!pluginManager.callEvent(new AsyncChatEvent(player, Component.text(text))).isCancelled()) {
            players.forEach(recipient -> recipient.sendMessage("<" + player.getName() + "> " + text));
        }
    }

    private void throwSnowball(Entity thrower, String[] w) {
        ItemStack item = new ItemStack(Material.SNOWBALL, 1);
        if (thrower instanceof Player player) {
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand.getType() != Material.SNOWBALL) {
                throw new IllegalArgumentException(player.getName() + " holds no snowball");
            }
            item = hand.copy();
            item.setAmount(1);
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() == 0) {
                player.getInventory().remove(hand);
            }
        }
        Location hit = location(thrower.getWorld(), w, w.length - 3);
        print("[throw] " + thrower.getName() + " -> " + hit);
        // The snowball lands at once with no flight, so the hit event and anything listeners do
        // synchronously happen within this console line.
        pluginManager.callEvent(new ProjectileHitEvent(new Snowball(hit, thrower, item)));
    }

    private void look(Player player) {
        String name = player.getName();
        print(String.format(Locale.ROOT, "[look] %s at %s health %.1f walk %.2f fly %.2f invulnerable %s op %s",
                name, player.getLocation(), player.getHealth(), player.getWalkSpeed(), player.getFlySpeed(),
                player.isInvulnerable(), player.isOp()));
        print("[look] " + name + " effects " + player.getEffects().values().stream().map(PotionEffect::toString).toList());
        print("[look] " + name + " inventory " + PlayerInventory.present(player.getInventory().getContents()));
        print("[look] " + name + " armour " + PlayerInventory.present(player.getInventory().getArmorContents()));
        print("[look] " + name + " tags " + player.getScoreboardTags() + ", " + player.names());
        bossBars.stream().filter(bar -> bar.getPlayers().contains(player))
                .forEach(bar -> print("[look] " + name + " boss bar " + bar));
    }

    private void tab(String senderName, String text) {
        CommandSender sender = senderName.equals("console") ? console : player(senderName);
        String[] parts = (text.startsWith("/") ? text.substring(1) : text).split(" ", -1);
        List<String> options;
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (parts.length == 1) {
            options = commands.keySet().stream().filter(label -> label.startsWith(parts[0].toLowerCase(Locale.ROOT))).toList();
        } else if (command == null) {
            options = List.of();
        } else {
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            options = command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
            if (options == null) {
                options = players.stream().map(Player::getName)
                        .filter(player -> player.toLowerCase(Locale.ROOT).startsWith(args[args.length - 1].toLowerCase(Locale.ROOT))).toList();
            }
        }
        print("[tab] " + String.join(", ", options));
    }
}
