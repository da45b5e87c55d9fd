// Stand-in for the game server that loads the plug-in: it does the host's part and no more.
// Usage: java -jar stubs/target/server-stub.jar PLUGIN.jar, then type e.g. "ownstatus send", and "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private static final ScheduledExecutorService SERVER_THREAD = Executors.newSingleThreadScheduledExecutor(daemon("Server thread"));

    /** A tick is 50 ms. */
    public static final BukkitScheduler SCHEDULER = new BukkitScheduler() {
        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            Future<?> future = SERVER_THREAD.submit(task);
            return () -> future.cancel(false);
        }

        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            // Fixed rate in milliseconds: after the thread is held up, missed runs fire back to
            // back, whereas Bukkit runs a late task once and counts the period from then.
            Future<?> future = SERVER_THREAD.scheduleAtFixedRate(task, delay * 50L, period * 50L, TimeUnit.MILLISECONDS);
            return () -> future.cancel(false);
        }
    };

    /** The console: it has every permission and prints what it is sent. */
    private static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(message.replaceAll("§.", ""));
        }
    };

    public final JavaPlugin plugin;

    private Server(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader());
        Server server = load(loader, new File("plugins", (String) description(loader).get("name")));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;

        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                server.dispatch(CONSOLE, line.trim());
            }
        }

        server.disable();
        // A real server goes on shutting down for a while, so a status already sent can arrive.
        Thread.sleep(2000L);
    }

    /** Loads the main class that the loader's plugin.yml names, and enables it. */
    public static Server load(ClassLoader loader, File dataFolder) throws Exception {
        Map<String, Object> description = description(loader);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(dataFolder, description);
        sync(Executors.callable(plugin::onEnable));
        return new Server(plugin);
    }

    /** Runs a console line such as "ownstatus send" on the server thread. */
    public void dispatch(CommandSender sender, String line) throws Exception {
        String[] words = line.split("\\s+");
        PluginCommand command = plugin.getCommand(words[0]);

        if (command == null) {
            sender.sendMessage("Unknown command.");
            return;
        }

        sync(() -> command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    public void disable() throws Exception {
        // Tasks the plug-in scheduled keep running here unless it cancels them; Bukkit cancels a
        // disabled plug-in's tasks itself.
        sync(Executors.callable(plugin::onDisable));
    }

    /** Runs the work on the server thread and waits for its result. */
    public static <T> T sync(Callable<T> work) throws Exception {
        return SERVER_THREAD.submit(work).get();
    }

    private static Map<String, Object> description(ClassLoader loader) throws IOException {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            return new Yaml().load(in);
        }
    }

    private static ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
