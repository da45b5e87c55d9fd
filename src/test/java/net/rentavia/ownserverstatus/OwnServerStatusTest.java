package net.rentavia.ownserverstatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Discord;
import standin.Server;

/** Starts the plug-in as the stand-in server does, against a stand-in Discord on a free port. */
class OwnServerStatusTest {
    private static final String SENT = "§aServer status sent to Discord.";
    private static final String USAGE = "§c/ownstatus <reload|send|test>";

    /** Left in target/: an answer that comes after a test may still save config.yml into it. */
    private final Path dataFolder = Files.createTempDirectory(Path.of("target"), "plugin");
    /**
     * Port 0 lets the system pick a free port; url() reports the chosen one, which configure puts
     * in place of %s.
     */
    private final Discord discord = new Discord(0);
    private final List<String> told = new ArrayList<>();
    private Server server;

    OwnServerStatusTest() throws Exception {
    }

    @AfterEach
    void stop() throws Exception {
        // Null when the test never started the plug-in or already disabled it itself, so onDisable
        // is not run twice.
        if (server != null) {
            server.disable();
        }

        discord.stop();
        // Resets the static value that tpsIsShownWithinZeroToTwenty changes, so the next test
        // again sees 20.0 as the first entry.
        Bukkit.tps = new double[] {20.0D};
    }

    /** Writes config.yml, with %s standing for the stand-in's webhook URL. */
    private void configure(String config) throws Exception {
        // formatted ignores the extra argument, so a config without %s is written unchanged.
        Files.writeString(dataFolder.resolve("config.yml"), config.formatted(discord.url()));
    }

    private void start(String config) throws Exception {
        configure(config);
        // load runs onEnable on the server thread and waits for it, so start returns once enabling
        // is done, though webhook calls it began may still be under way.
        server = Server.load(getClass().getClassLoader(), dataFolder.toFile());
    }

    /** Start-up has posted the status, its id is saved, and the updater's first edit is done. */
    private String started() throws Exception {
        start("{webhook: {url: '%s'}}");
        // Waiting for the first edit as well as the post makes later edit counts start from 1.
        await(() -> discord.edits() == 1);
        return messageId();
    }

    private void command(boolean admin, String line) throws Exception {
        server.dispatch(new CommandSender() {
            @Override
            public boolean hasPermission(String permission) {
                return admin && permission.equals("ownstatus.admin");
            }

            @Override
            public void sendMessage(String message) {
                told.add(message);
            }
        }, line);
    }

    private String messageId() throws Exception {
        return Server.sync(() -> server.plugin.getConfig().getString("webhook.message-id", ""));
    }

    private String body(String id) {
        return discord.messages().get(id);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // 500 polls of 20 ms give the 10 s in the message; the condition is checked once more
        // after the loop, so a success on the last sleep still passes.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20L);
        }

        assertTrue(condition.call(), "not reached within 10 s");
    }

    @Test
    void startUpPostsTheOnlineStatusAndSavesItsId() throws Exception {
        start("{webhook: {url: '%s'}, server: {ip: play.test, port: 25600},"
                + " embed: {fields: {network: {value: '{version} {server_ip}:{port}'}}}}");
        await(() -> !messageId().isEmpty());

        String body = body(messageId());
        // The body holds a line break as the two characters backslash and n, as JSON escapes it,
        // so the Java literal doubles the backslash.
        assertTrue(body.contains("\"description\":\"🟢 ɴᴇᴛᴡᴏʀᴋ ᴏɴʟɪɴᴇ\\n\\n\""), body);
        assertTrue(body.contains("👥 `0 / 20`"), body);
        assertTrue(body.contains("**TPS:** `20.00`"), body);
        // The placeholders resolve to Bukkit.minecraftVersion and the configured server ip and
        // port.
        assertTrue(body.contains("\"1.21.4 play.test:25600\""), body);
        // Concatenation prints the colour in decimal, as JSON carries it: 0x57F287 is 5763719.
        assertTrue(body.contains("\"color\":" + 0x57F287), body);
        assertEquals(1, discord.posts());
    }

    @Test
    void theUpdaterEditsTheSameMessageWithoutACommand() throws Exception {
        start("{webhook: {url: '%s'}}");
        // The server thread is busy past the updater's first run, so the posted id is saved late.
        Server.sync(() -> {
            Thread.sleep(1500L);
            return null;
        });
        await(() -> discord.edits() == 1);

        assertEquals(1, discord.posts());
        // The single stored message is the saved one, so the late save did not lead to a second
        // post.
        assertEquals(List.of(messageId()), List.copyOf(discord.messages().keySet()));
    }

    @Test
    void sendAndTestEditTheMessage() throws Exception {
        String id = started();
        command(true, "ownstatus send");
        await(() -> discord.edits() == 2);
        command(true, "ownstatus test");
        await(() -> discord.edits() == 3);

        assertEquals(1, discord.posts());
        assertEquals(id, messageId());
        assertEquals(List.of(SENT, SENT), told);
    }

    @Test
    void reloadUsesTheChangedConfig() throws Exception {
        String id = started();
        // reload replaces the in-memory config with this file, so the id saved at start-up has to
        // be carried over here.
        configure("{webhook: {url: '%s', message-id: '" + id + "'}, embed: {title: Renamed}}");
        command(true, "ownstatus reload");
        command(true, "ownstatus send");

        await(() -> body(id).contains("\"title\":\"Renamed\""));
        assertEquals(1, discord.posts());
    }

    @Test
    void shutdownEditsTheMessageToOffline() throws Exception {
        String id = started();
        // Set to null afterwards so that stop does not disable a second time.
        server.disable();
        server = null;

        await(() -> body(id).contains("🔴 ɴᴇᴛᴡᴏʀᴋ ᴏғғʟɪɴᴇ"));
        // 0xED4245 appears as 15548997 in the body.
        assertTrue(body(id).contains("\"color\":" + 0xED4245));
    }

    @Test
    void aMessageThatDiscordLostIsPostedAnew() throws Exception {
        // The start-up edit gets a 404; the updater's first run then posts a new message.
        start("{webhook: {url: '%s', message-id: '999'}}");

        await(() -> discord.messages().containsKey(messageId()));
        assertEquals(1, discord.posts());
        assertEquals(0, discord.edits());
    }

    @Test
    void onlyAdminsWithAKnownArgumentAreServed() throws Exception {
        start("{webhook: {url: ''}}");
        command(false, "ownstatus send");
        command(true, "ownstatus");
        command(true, "ownstatus status");

        // The non-admin gets the permission message; the bare command and the unknown argument
        // each get the usage line.
        assertEquals(List.of("§cYou do not have permission to use this command.", USAGE, USAGE), told);
    }

    @Test
    void aBlankOrPlaceholderUrlSendsNothing() throws Exception {
        start("{webhook: {url: ''}}");
        command(true, "ownstatus send");
        configure("{webhook: {url: '%s?PASTE_DISCORD_WEBHOOK_HERE'}}");
        command(true, "ownstatus reload");
        command(true, "ownstatus send");
        configure("{webhook: {url: '%s'}}");
        command(true, "ownstatus reload");
        command(true, "ownstatus send");

        // Only the last send reaches Discord.
        await(() -> discord.posts() == 1);
        assertEquals(1, discord.messages().size());
    }

    @Test
    void withoutEditingEverySendPostsANewMessage() throws Exception {
        start("{webhook: {url: '%s', edit-existing-message: false}}");
        await(() -> discord.posts() == 1);
        command(true, "ownstatus send");

        await(() -> discord.posts() == 2);
        assertEquals(0, discord.edits());
    }

    @Test
    void tpsIsShownWithinZeroToTwenty() throws Exception {
        // NaN must show as 0.00 and 25.3 as 20.00.
        Bukkit.tps = new double[] {Double.NaN};
        String id = started();
        assertTrue(body(id).contains("**TPS:** `0.00`"));

        Bukkit.tps = new double[] {25.3D};
        command(true, "ownstatus send");
        await(() -> body(id).contains("**TPS:** `20.00`"));
    }

    @Test
    void jsonEscapesAndColoursParse() {
        // A backslash is doubled, quotes are escaped, and the pair \r\n becomes a single \n
        // escape.
        assertEquals("\"a\\\\b \\\"c\\\" d\\ne\"", OwnServerStatus.json("a\\b \"c\" d\r\ne"));
        assertEquals("\"\"", OwnServerStatus.json(null));
        assertEquals(0x57F287, OwnServerStatus.discordColor("#57F287"));
        assertEquals(0x57F287, OwnServerStatus.discordColor("57f287"));
        // A colour that does not parse falls back to 0xE74C3C, as null does.
        assertEquals(0xE74C3C, OwnServerStatus.discordColor("green"));
        assertEquals(0xE74C3C, OwnServerStatus.discordColor(null));
    }
}
