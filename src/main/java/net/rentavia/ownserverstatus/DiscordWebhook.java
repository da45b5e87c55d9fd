/*
 * Posts or edits one Discord webhook message that shows the server's status as a single embed.
 * sendOrEdit reads the webhook settings and builds the JSON with buildPayload, which fills tokens
 * with live player, TPS, memory and uptime figures. It then sends the request asynchronously.
 * handleResponse runs when Discord answers, off the main thread, and passes any change to the
 * stored message id back to the server scheduler so the config is written on the main thread. The
 * stored id is what lets later calls edit the same message instead of posting new ones.
 */
package net.rentavia.ownserverstatus;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.bukkit.Bukkit;

final class DiscordWebhook {
    private final OwnServerStatus plugin;
    /**
     * One client per instance is reused for every send; its 10-second connect timeout is separate
     * from the 15-second per-request timeout set in sendOrEdit.
     */
    private final HttpClient httpClient;

    DiscordWebhook(OwnServerStatus plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    void sendOrEdit(boolean online) {
        String webhookUrl = plugin.getConfig().getString("webhook.url", "");

        // With a blank URL or one still holding the marker text, nothing is sent and no error is
        // logged.
        if (webhookUrl == null || webhookUrl.isBlank() || webhookUrl.contains("PASTE_DISCORD_WEBHOOK_HERE")) {
            return;
        }

        String storedMessageId = plugin.getConfig()
                .getString("webhook.message-id", "");

        // Editing needs both the setting (default true) and a stored id, so the first call after a
        // cleared id posts a new message even with editing enabled.
        boolean shouldEdit = plugin.getConfig()
                .getBoolean("webhook.edit-existing-message", true)
                && storedMessageId != null
                && !storedMessageId.isBlank();

        // wait=true makes Discord return the created message so its id can be stored
        String targetUrl = shouldEdit
                ? webhookUrl + "/messages/" + storedMessageId
                : webhookUrl + "?wait=true";

        String payload = buildPayload(online);

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(targetUrl))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json");

        // HttpRequest.Builder has no PATCH shortcut, so the generic method() call is used for
        // edits.
        HttpRequest request = shouldEdit
                ? builder.method("PATCH", HttpRequest.BodyPublishers.ofString(payload)).build()
                : builder.POST(HttpRequest.BodyPublishers.ofString(payload)).build();

        // The send is asynchronous, so this method returns before Discord answers.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> handleResponse(response, shouldEdit))
                .exceptionally(error -> {
                    // Failures to connect or time out land here, as do exceptions thrown inside
                    // handleResponse, since both come through the same future.
                    plugin.getLogger().warning("Discord webhook error: " + error.getMessage());
                    return null;
                });
    }

    private void handleResponse(HttpResponse<String> response, boolean wasEdit) {
        int statusCode = response.statusCode();

        if (statusCode < 200 || statusCode >= 300) {
            plugin.getLogger().warning("Discord webhook returned HTTP " + statusCode);

            // A 404 on an edit means the stored message no longer exists; clearing the id makes
            // the next call post a fresh message instead of failing forever.
            if (statusCode == 404 && wasEdit) {
                // The response callback runs on an HTTP client thread, so the config change and
                // save are handed to the main server thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    plugin.getConfig().set("webhook.message-id", "");
                    plugin.saveConfig();
                });
            }

            return;
        }

        if (!wasEdit) {
            String createdMessageId = extractId(response.body());

            // If no id can be read from the body, nothing is stored and the next call posts
            // another new message.
            if (createdMessageId != null) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    plugin.getConfig().set("webhook.message-id", createdMessageId);
                    plugin.saveConfig();
                });
            }
        }
    }

    private String buildPayload(boolean online) {
        int players = Bukkit.getOnlinePlayers().size();
        int maxPlayers = Bukkit.getMaxPlayers();

        double tps = Bukkit.getTPS()[0];

        // NaN or infinite readings become 0 before clamping, because Math.min and Math.max would
        // pass NaN through.
        if (Double.isNaN(tps) || Double.isInfinite(tps)) {
            tps = 0.0D;
        }

        // Clamps into 0..20, e.g. a reading of 20.3 is shown as 20.00 and -1 as 0.00.
        tps = Math.min(20.0D, Math.max(0.0D, tps));

        Runtime runtime = Runtime.getRuntime();

        // Integer division truncates to whole mebibytes, e.g. 1,610,612,736 bytes in use gives
        // 1536.
        long usedRam = (runtime.totalMemory() - runtime.freeMemory()) / 1024L / 1024L;
        long maxRam = runtime.maxMemory() / 1024L / 1024L;

        String uptime = formatUptime();

        // The title, status title and description are not passed through replace, so tokens in
        // them stay literal; only field values and the footer are filled.
        String embedTitle = plugin.getConfig().getString(
                "embed.title",
                "ᴀᴄᴍᴇ ʀᴇᴀʟᴍ — sᴇʀᴠᴇʀ sᴛᴀᴛᴜs"
        );

        String statusTitle = plugin.getConfig().getString(
                online ? "embed.online-title" : "embed.offline-title",
                online ? "🟢 ɴᴇᴛᴡᴏʀᴋ ᴏɴʟɪɴᴇ" : "🔴 ɴᴇᴛᴡᴏʀᴋ ᴏғғʟɪɴᴇ"
        );

        String statusDescription = plugin.getConfig().getString(
                online ? "embed.online-description" : "embed.offline-description",
                ""
        );

        String embedColor = plugin.getConfig().getString(
                online ? "embed.online-color" : "embed.offline-color",
                online ? "#57F287" : "#ED4245"
        );

        String fieldOneName = plugin.getConfig().getString("embed.fields.players.name", "ᴘʟᴀʏᴇʀs");
        String fieldOneValue = plugin.getConfig().getString("embed.fields.players.value", "👥 `{online_players} / {max_players}`");

        String fieldTwoName = plugin.getConfig().getString("embed.fields.performance.name", "sᴇʀᴠᴇʀ ᴘᴇʀғᴏʀᴍᴀɴᴄᴇ");
        String fieldTwoValue = plugin.getConfig().getString("embed.fields.performance.value", "⚡ **TPS:** `{tps}`\n💾 **RAM:** `{ram_used} / {ram_max}`\n⏱ **Uptime:** `{uptime}`");

        String fieldThreeName = plugin.getConfig().getString("embed.fields.network.name", "ɴᴇᴛᴡᴏʀᴋ ɪɴғᴏʀᴍᴀᴛɪᴏɴ");
        String fieldThreeValue = plugin.getConfig().getString("embed.fields.network.value", "⚙ **Version:** `{version}`\n🌐 **Server IP:** `{server_ip}`");

        String footer = plugin.getConfig().getString(
                "embed.footer",
                "ᴀᴄᴍᴇ ʀᴇᴀʟᴍ × ᴀᴄᴍᴇ ʟᴀʙs"
        );

        // Each call re-reads the server IP and port and recomputes time and date, so all four
        // strings share the same figures but not necessarily the same clock minute.
        fieldOneValue = replace(fieldOneValue, online, players, maxPlayers, tps, usedRam, maxRam, uptime);
        fieldTwoValue = replace(fieldTwoValue, online, players, maxPlayers, tps, usedRam, maxRam, uptime);
        fieldThreeValue = replace(fieldThreeValue, online, players, maxPlayers, tps, usedRam, maxRam, uptime);
        footer = replace(footer, online, players, maxPlayers, tps, usedRam, maxRam, uptime);

        StringBuilder payload = new StringBuilder();

        payload.append("{");
        payload.append("\"embeds\":[{");
        payload.append("\"title\":").append(OwnServerStatus.json(embedTitle)).append(",");
        // The status title and description are joined by a blank line; an empty description leaves
        // the text ending in two newlines.
        payload.append("\"description\":").append(OwnServerStatus.json(statusTitle + "\n\n" + statusDescription)).append(",");
        // The hex text becomes the embed's integer colour, e.g. "#57F287" becomes 5763719.
        payload.append("\"color\":").append(OwnServerStatus.discordColor(embedColor)).append(",");
        payload.append("\"fields\":[");
        payload.append(field(fieldOneName, fieldOneValue)).append(",");
        payload.append(field(fieldTwoName, fieldTwoValue)).append(",");
        payload.append(field(fieldThreeName, fieldThreeValue));
        payload.append("],");
        payload.append("\"footer\":{\"text\":").append(OwnServerStatus.json(footer)).append("}");

        if (plugin.getConfig().getBoolean("embed.timestamp", true)) {
            // Instant.toString gives an ISO-8601 UTC time, which Discord renders in each viewer's
            // local time.
            payload.append(",\"timestamp\":").append(OwnServerStatus.json(Instant.now().toString()));
        }

        payload.append("}]");
        payload.append("}");

        return payload.toString();
    }

    /**
     * Every field is marked inline, so Discord may place the three fields side by side.
     */
    private String field(String name, String value) {
        return "{"
                + "\"name\":" + OwnServerStatus.json(name) + ","
                + "\"value\":" + OwnServerStatus.json(value) + ","
                + "\"inline\":true"
                + "}";
    }

    private String replace(String input, boolean online, int players, int maxPlayers, double tps, long usedRam, long maxRam, String uptime) {
        if (input == null) {
            // A missing config value becomes an empty string, so the field or footer is still
            // emitted.
            return "";
        }

        String serverIp = plugin.getConfig().getString("server.ip", "mc.acme.example");

        // Time and date use the JVM's default zone, not Discord's, e.g. "03:45 PM" and "07 Mar
        // 2025".
        String time = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
                .withZone(ZoneId.systemDefault())
                .format(Instant.now());

        String date = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)
                .withZone(ZoneId.systemDefault())
                .format(Instant.now());

        // Replacements run in order on literal text, so a substituted value that itself contains a
        // later token, such as an IP containing "{time}", is replaced again.
        return input
                .replace("{status}", online ? "ONLINE" : "OFFLINE")
                .replace("{online_players}", String.valueOf(players))
                .replace("{max_players}", String.valueOf(maxPlayers))
                .replace("{tps}", String.format(Locale.US, "%.2f", tps))
                .replace("{ram_used}", usedRam + " MB")
                .replace("{ram_max}", maxRam + " MB")
                .replace("{uptime}", uptime)
                .replace("{version}", Bukkit.getMinecraftVersion())
                .replace("{server_ip}", serverIp)
                .replace("{port}", String.valueOf(plugin.getConfig().getInt("server.port", 25565)))
                .replace("{time}", time)
                .replace("{date}", date);
    }

    private String formatUptime() {
        // Uptime counts from the instant stored in onEnable; 90,061 seconds splits into 1 day, 1
        // hour, 1 minute and 1 second.
        long seconds = Duration.between(plugin.getStartedAt(), Instant.now()).getSeconds();

        long days = seconds / 86400L;
        seconds %= 86400L;

        long hours = seconds / 3600L;
        seconds %= 3600L;

        long minutes = seconds / 60L;
        seconds %= 60L;

        StringBuilder uptime = new StringBuilder();

        // Zero parts are left out except seconds, e.g. 3605 seconds gives "1h 5s" and 42 seconds
        // gives "42s".
        if (days > 0L) {
            uptime.append(days).append("d ");
        }

        if (hours > 0L) {
            uptime.append(hours).append("h ");
        }

        if (minutes > 0L) {
            uptime.append(minutes).append("m ");
        }

        uptime.append(seconds).append("s");

        return uptime.toString();
    }

    // Takes the first "id" string value from the response body
    private String extractId(String responseBody) {
        if (responseBody == null) {
            return null;
        }

        // The match needs no space between the colon and the quote; a body formatted with spaces
        // yields null and no id is stored.
        String needle = "\"id\":\"";
        int start = responseBody.indexOf(needle);

        if (start == -1) {
            return null;
        }

        start += needle.length();

        // The value ends at the next quote, e.g. {"id":"123","type":0} yields "123"; an
        // unterminated value yields null.
        int end = responseBody.indexOf("\"", start);

        if (end == -1) {
            return null;
        }

        return responseBody.substring(start, end);
    }
}
