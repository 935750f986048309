/*
 * Runs a ticket system for a game server. An in-game command gives each player a random
 * 25-character access code and a link to a small web app. An embedded HTTP server serves that app
 * and a JSON API, where the code is the only credential. Codes live in a SQLite users table with a
 * rank and a creation time, and tickets live in a tickets table whose two message lists are stored
 * as JSON array text. onEnable must run its steps in order (config, database, tables, then server
 * and commands). API requests are parsed on the HTTP server's threads and handled on Bukkit async
 * tasks that share one JDBC connection, while chat replies to players go out on the main thread.
 */
package org.velmelor.oreoticket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class Oreoticket extends JavaPlugin {

    /**
     * Single SQLite connection shared by every async task and API handler. It is null when opening
     * it failed.
     */
    private Connection db;
    private HttpServer httpServer;
    /**
     * The address the HTTP server listens on, which loadConfigValues fixes to all interfaces.
     * publicIp is only used to build the link shown to players.
     */
    private String bindIp;
    private String publicIp;
    private int port;
    /**
     * Cooldowns and token lifetimes are in seconds and are compared against epoch seconds.
     */
    private long ticketCooldown;
    private long userCooldown;
    private long adminCooldown;
    /**
     * The rank column picks member or admin lifetime, both in the cleanup delete and in the lookup
     * in validateCode.
     */
    private long memberTokenExpirySeconds;
    private long adminTokenExpirySeconds;

    /**
     * Default category list for any player without an entry in userCategories.
     */
    private List<String> categories;
    /**
     * Keyed by lower-cased player name. For a member, an entry narrows the categories they may
     * file in. For an admin it is the only source of categories they may read and answer, so an
     * admin without an entry sees no tickets.
     */
    private Map<String, List<String>> userCategories;

    /**
     * Epoch second of each player's last successful ticket, keyed by exact player name. It is held
     * only in memory, so it starts empty each time the plugin is enabled.
     */
    private final Map<String, Long> lastTicketCreation = new ConcurrentHashMap<>();

    /**
     * Accepts exactly 25 ASCII letters or digits, the same alphabet and length that generateCode
     * produces. Anything else is rejected before the database is queried.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("^[A-Za-z0-9]{25}$");
    private static final String ALPHANUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    @Override
    public void onEnable() {
        // Passing true replaces the copies on disk at every enable, so edits to these served files
        // in the data folder are overwritten by the bundled versions.
        saveResource("web/index.html", true);
        saveResource("web/assets/index-DTdwh1cc.js", true);
        // saveDefaultConfig writes config.yml only when it is absent; loadConfigValues then
        // reloads it from disk.
        this.saveDefaultConfig();
        this.loadConfigValues();
        this.initDatabase();
        // initDatabase has already turned the plugin off when SQLite could not be opened.
        if (db == null) return;
        // createTables and cleanupExpiredTokens only schedule async tasks and return at once, so
        // the server and commands are registered before those tasks have run.
        this.createTables();
        this.cleanupExpiredTokens();
        this.startHttpServer();
        // requireNonNull throws when a command is missing from the plugin descriptor, which fails
        // the enable. Both commands use the same executor class, and the flag selects admin
        // behaviour.
        Objects.requireNonNull(getCommand("ticket")).setExecutor(new TicketCommand(false));
        Objects.requireNonNull(getCommand("ticket-admin")).setExecutor(new TicketCommand(true));

        getLogger().info("Oreoticket enabled successfully.");
    }

    @Override
    public void onDisable() {
        if (httpServer != null) {
            // Stops accepting connections and waits up to three seconds for open exchanges to
            // finish.
            httpServer.stop(3);
        }
        if (db != null) {
            try {
                db.close();
            } catch (SQLException ignored) {}
        }
        getLogger().info("Oreoticket disabled.");
    }

    private void loadConfigValues() {
        reloadConfig();

        // Missing keys fall back to the defaults given here. A blank or missing "ip" becomes
        // localhost, so links then only work from the server's own machine.
        port = getConfig().getInt("port", 8080);
        bindIp = "0.0.0.0";
        publicIp = getConfig().getString("ip", "").trim();
        if (publicIp.isEmpty()) publicIp = "localhost";

        ticketCooldown = getConfig().getLong("ticket-cooldown", 50);
        userCooldown = getConfig().getLong("user-cooldown", 30);
        adminCooldown = getConfig().getLong("admin-cooldown", 30);

        memberTokenExpirySeconds = getConfig().getLong("token-expiry.member", 3600);
        adminTokenExpirySeconds = getConfig().getLong("token-expiry.admin", 1800);

        // getStringList gives an empty list when the key is missing, so players without a per-user
        // entry would then be offered no categories.
        categories = getConfig().getStringList("categories");
        userCategories = new HashMap<>();
        ConfigurationSection sec = getConfig().getConfigurationSection("user-categories");
        if (sec != null) {
            // getKeys(false) reads only direct children. Each child key is a player name and its
            // value is that player's category list.
            for (String user : sec.getKeys(false)) {
                List<String> cats = sec.getStringList(user);
                userCategories.put(user.toLowerCase(), cats);
            }
        }
    }

    private void initDatabase() {
        try {
            // Loads the SQLite JDBC driver by name. The database file main.db sits in the plugin's
            // data folder.
            Class.forName("org.sqlite.JDBC");
            db = DriverManager.getConnection("jdbc:sqlite:" + getDataFolder() + "/main.db");
        } catch (Exception e) {
            getLogger().severe("Failed to connect to SQLite: " + e.getMessage());
            // Disables the plugin while db stays null, which onEnable checks before continuing.
            setEnabled(false);
        }
    }

    private void createTables() {
        async(() -> {
            try (Statement s = db.createStatement()) {
                // IF NOT EXISTS leaves existing tables and rows untouched on later enables.
                // username is the primary key, so there is one row per player, and code is UNIQUE.
                s.executeUpdate("""
                CREATE TABLE IF NOT EXISTS users (
                    username TEXT PRIMARY KEY,
                    code TEXT UNIQUE NOT NULL,
                    rank TEXT NOT NULL,
                    created_at INTEGER NOT NULL
                )
            """);
                // messagesuser and messagesadmin hold JSON arrays of {text, time} objects. state
                // is one of open, close or waiting, and time is the creation moment in epoch
                // seconds.
                s.executeUpdate("""
                CREATE TABLE IF NOT EXISTS tickets (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    username TEXT NOT NULL,
                    title TEXT NOT NULL,
                    messagesuser TEXT NOT NULL,
                    messagesadmin TEXT NOT NULL,
                    state TEXT NOT NULL,
                    category TEXT NOT NULL,
                    time INTEGER NOT NULL
                )
            """);
            } catch (SQLException e) {
                getLogger().severe("Failed to create tables: " + e.getMessage());
            }
        });
    }

    private void cleanupExpiredTokens() {
        async(() -> {
            long now = System.currentTimeMillis() / 1000L;
            try (PreparedStatement ps = db.prepareStatement(
                    "DELETE FROM users WHERE created_at + (CASE WHEN rank = 'admin' THEN ? ELSE ? END) < ?")) {
                ps.setLong(1, adminTokenExpirySeconds);
                ps.setLong(2, memberTokenExpirySeconds);
                ps.setLong(3, now);
                ps.executeUpdate();
            } catch (SQLException e) {
                getLogger().warning("Failed to cleanup expired tokens: " + e.getMessage());
            }
        });
    }

    private void startHttpServer() {
        try {
            InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(bindIp), port);
            httpServer = HttpServer.create(addr, 0);
            // The cached pool gives each request its own thread, so both handlers can run
            // concurrently.
            httpServer.setExecutor(Executors.newCachedThreadPool());
            // HttpServer picks the context with the longest matching path prefix. Paths starting
            // with /api therefore reach ApiHandler, and everything else reaches StaticHandler.
            httpServer.createContext("/", new StaticHandler());
            // Only this one ApiHandler instance exists, so its synchronized methods all share one
            // lock.
            httpServer.createContext("/api", new ApiHandler());
            httpServer.start();
            getLogger().info("HTTP server started on " + bindIp + ":" + port);
        } catch (IOException e) {
            getLogger().severe("Failed to start HTTP server: " + e.getMessage());
        }
    }

    private class StaticHandler implements HttpHandler {
        /**
         * Every served file is resolved relative to the web folder written by onEnable.
         */
        private final File webRoot = new File(getDataFolder(), "web");

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            // Ticket links carry the access code after "/index.html/", so they all serve the app page
            if (path.equals("/") || path.equals("/index.html")) {
                path = "/index.html";
            } else if (path.startsWith("/index.html/")) {
                path = "/index.html";
            }

            // getCanonicalFile resolves ".." segments and links. A path such as /../config.yml
            // lands outside the web folder and is refused with 403 by the next check.
            File file = new File(webRoot, path).getCanonicalFile();
            if (!file.toPath().startsWith(webRoot.getCanonicalFile().toPath())) {
                sendResponse(exchange, 403, "Forbidden");
                return;
            }
            // A path that resolves to a directory also gets 404.
            if (!file.exists() || !file.isFile()) {
                sendResponse(exchange, 404, "Not Found");
                return;
            }

            String fileName = file.getName().toLowerCase();

            // The file extension chooses the type. Unknown extensions fall back to
            // probeContentType, then to octet-stream when probing finds nothing.
            String mime = "application/octet-stream";
            if (fileName.endsWith(".js")) mime = "application/javascript";
            else if (fileName.endsWith(".css")) mime = "text/css";
            else if (fileName.endsWith(".html")) mime = "text/html";
            else if (fileName.endsWith(".json")) mime = "application/json";
            else if (fileName.endsWith(".png")) mime = "image/png";
            else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) mime = "image/jpeg";
            else if (fileName.endsWith(".svg")) mime = "image/svg+xml";
            else if (fileName.endsWith(".woff") || fileName.endsWith(".woff2")) mime = "font/woff2";
            else if (fileName.endsWith(".ico")) mime = "image/x-icon";
            else {
                String probed = Files.probeContentType(file.toPath());
                if (probed != null) mime = probed;
            }
            exchange.getResponseHeaders().set("Content-Type", mime + "; charset=utf-8");
            // The declared length is the file size, and the body is streamed straight from the
            // file.
            exchange.sendResponseHeaders(200, file.length());

            try (OutputStream os = exchange.getResponseBody();
                 FileInputStream fis = new FileInputStream(file)) {
                fis.transferTo(os);
            }
        }

        /**
         * Plain-text bodies used for 403 and 404. No Content-Type header is set.
         */
        private void sendResponse(HttpExchange ex, int code, String msg) throws IOException {
            ex.sendResponseHeaders(code, msg.getBytes("UTF-8").length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(msg.getBytes("UTF-8"));
            }
        }
    }

    /**
     * The synchronized handlers below share this instance's monitor, so at most one of them runs
     * at a time across all of them, not just per method.
     */
    private class ApiHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // Every API call, reads included, must be a POST whose body is a JSON object.
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendJson(exchange, 405, jsonError("Only POST allowed"));
                return;
            }
            String body;
            try (InputStream is = exchange.getRequestBody()) {
                body = new String(is.readAllBytes(), "UTF-8");
            }
            JsonObject req;
            try {
                // getAsJsonObject throws IllegalStateException when the body parses to an array, a
                // primitive or a JSON null, so those cases also get 400.
                req = JsonParser.parseString(body).getAsJsonObject();
            } catch (JsonSyntaxException | IllegalStateException e) {
                sendJson(exchange, 400, jsonError("Invalid JSON"));
                return;
            }

            // The action name is read from the request key "auction".
            String code = getString(req, "code");
            String action = getString(req, "auction");
            if (action == null || code == null) {
                sendJson(exchange, 400, jsonError("Missing code or auction"));
                return;
            }

            // handle returns straight away. The response is sent later from the async task, and
            // the exchange stays open until sendJson closes its body.
            async(() -> processApi(action, code, req, exchange));
        }


        private void processApi(String action, String code, JsonObject req, HttpExchange exchange) {
            // Each case validates the code itself, because the required rank differs by action.
            switch (action) {
                case "getcategories" -> handleGetCategories(code, exchange);
                case "getmytickets" -> handleGetMyTickets(code, exchange);
                case "createticket" -> handleCreateTicket(code, req, exchange);
                case "gettickets" -> handleGetTickets(code, exchange);
                case "repmsg" -> handleRepMsg(code, req, exchange);
                case "usermsg" -> handleUserMsg(code, req, exchange);
                default -> sendJson(exchange, 400, jsonError("Unknown action"));
            }
        }

        private void handleGetCategories(String code, HttpExchange ex) {
            String username = validateCode(code, false);
            if (username == null) {
                sendJson(ex, 403, jsonError("Invalid or expired code"));
                return;
            }
            // A player with an entry is limited to that list; everyone else gets the global list.
            List<String> allowed = userCategories.getOrDefault(username.toLowerCase(), categories);
            JsonObject res = new JsonObject();
            JsonArray arr = new JsonArray();
            allowed.forEach(arr::add);
            res.add("categories", arr);
            res.addProperty("success", true);
            sendJson(ex, 200, res);
        }

        private void handleGetMyTickets(String code, HttpExchange ex) {
            String username = validateCode(code, false);
            if (username == null) {
                sendJson(ex, 403, jsonError("Invalid or expired code"));
                return;
            }
            JsonArray tickets = new JsonArray();
            // Returns only rows filed under this code's player name, newest first.
            try (PreparedStatement ps = db.prepareStatement(
                    "SELECT id, title, messagesuser, messagesadmin, state, category, time FROM tickets WHERE username = ? ORDER BY time DESC")) {
                ps.setString(1, username);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JsonObject t = new JsonObject();
                        t.addProperty("id", rs.getInt("id"));
                        t.addProperty("title", rs.getString("title"));
                        t.addProperty("time", rs.getLong("time"));
                        t.addProperty("state", rs.getString("state"));
                        t.addProperty("category", rs.getString("category"));
                        // The message columns hold JSON text and are parsed back here, so the
                        // client receives nested arrays rather than strings.
                        t.add("user_messages", JsonParser.parseString(rs.getString("messagesuser")).getAsJsonArray());
                        t.add("admin_messages", JsonParser.parseString(rs.getString("messagesadmin")).getAsJsonArray());
                        tickets.add(t);
                    }
                }
            } catch (SQLException e) {
                sendJson(ex, 500, jsonError("DB error"));
                return;
            }
            JsonObject res = new JsonObject();
            res.add("tickets", tickets);
            res.addProperty("success", true);
            sendJson(ex, 200, res);
        }

        // Async tasks run in parallel. Synchronized, so two requests cannot both pass the cooldown
        // before either stores its timestamp.
        private synchronized void handleCreateTicket(String code, JsonObject req, HttpExchange ex) {
            String username = validateCode(code, false);
            if (username == null) {
                sendJson(ex, 403, jsonError("Invalid or expired code"));
                return;
            }
            // The "categories" key carries a single category name. getString trims values, so
            // whitespace-only fields become empty strings and still pass this check.
            String title = getString(req, "title");
            String desc = getString(req, "description");
            String cat = getString(req, "categories");
            if (title == null || desc == null || cat == null) {
                sendJson(ex, 400, jsonError("Missing fields"));
                return;
            }
            // Uses the same list as handleGetCategories, so a player can only file in the
            // categories they were offered.
            List<String> allowed = userCategories.getOrDefault(username.toLowerCase(), categories);
            if (!allowed.contains(cat)) {
                sendJson(ex, 403, jsonError("Invalid category"));
                return;
            }
            long now = System.currentTimeMillis() / 1000L;
            Long last = lastTicketCreation.get(username);
            // Admin rank picks adminCooldown, otherwise ticketCooldown, both in seconds. The wait
            // is keyed by the player, so a new code does not reset it. With ticketCooldown 50 and a
            // last ticket at 1000, requests are refused until now reaches 1050.
            long cooldown = validateCode(code, true) != null ? adminCooldown : ticketCooldown;
            if (last != null && (now - last) < cooldown) {
                sendJson(ex, 429, jsonError("Cooldown active"));
                return;
            }

            // The description becomes the first user message. The admin list starts empty and the
            // state starts as open.
            JsonArray userMsg = new JsonArray();
            JsonObject first = new JsonObject();
            first.addProperty("text", desc);
            first.addProperty("time", now);
            userMsg.add(first);

            try (PreparedStatement ps = db.prepareStatement(
                    "INSERT INTO tickets (username, title, messagesuser, messagesadmin, state, category, time) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, username);
                ps.setString(2, title);
                ps.setString(3, userMsg.toString());
                ps.setString(4, new JsonArray().toString());
                ps.setString(5, "open");
                ps.setString(6, cat);
                ps.setLong(7, now);
                ps.executeUpdate();

                // The timestamp is recorded only after the insert succeeds, so a failed insert
                // does not start the cooldown.
                lastTicketCreation.put(username, now);
                JsonObject res = new JsonObject();
                res.addProperty("success", true);
                sendJson(ex, 200, res);
            } catch (SQLException e) {
                sendJson(ex, 500, jsonError("DB error"));
            }
        }

        private void handleGetTickets(String code, HttpExchange ex) {
            String username = validateCode(code, true);
            if (username == null) {
                sendJson(ex, 403, jsonError("Invalid, expired or insufficient permission code"));
                return;
            }
            // An admin sees only tickets in the categories listed for them. With no entry, an
            // empty list is returned without querying.
            List<String> allowedCats = userCategories.getOrDefault(username.toLowerCase(), Collections.emptyList());
            JsonArray tickets = new JsonArray();
            if (allowedCats.isEmpty()) {
                JsonObject res = new JsonObject();
                res.add("tickets", tickets);
                res.addProperty("success", true);
                sendJson(ex, 200, res);
                return;
            }
            // Builds one placeholder per category, bound in order below. Example: ["bug", "help"]
            // gives "?,?" and binds parameters 1 and 2.
            String placeholders = String.join(",", Collections.nCopies(allowedCats.size(), "?"));
            String sql = "SELECT id, username, title, messagesuser, messagesadmin, state, category, time FROM tickets WHERE category IN (" + placeholders + ") ORDER BY time DESC";
            try (PreparedStatement ps = db.prepareStatement(sql)) {
                for (int i = 0; i < allowedCats.size(); i++) ps.setString(i + 1, allowedCats.get(i));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JsonObject t = new JsonObject();
                        t.addProperty("id", rs.getInt("id"));
                        t.addProperty("username", rs.getString("username"));
                        t.addProperty("title", rs.getString("title"));
                        t.addProperty("time", rs.getLong("time"));
                        t.addProperty("state", rs.getString("state"));
                        t.addProperty("category", rs.getString("category"));
                        t.add("user_messages", JsonParser.parseString(rs.getString("messagesuser")).getAsJsonArray());
                        t.add("admin_messages", JsonParser.parseString(rs.getString("messagesadmin")).getAsJsonArray());
                        tickets.add(t);
                    }
                }
            } catch (SQLException e) {
                sendJson(ex, 500, jsonError("DB error"));
                return;
            }
            JsonObject res = new JsonObject();
            res.add("tickets", tickets);
            res.addProperty("success", true);
            sendJson(ex, 200, res);
        }

        // Synchronized, so two replies at once cannot each write back the list the other read.
        private synchronized void handleRepMsg(String code, JsonObject req, HttpExchange ex) {
            String username = validateCode(code, true);
            if (username == null) {
                sendJson(ex, 403, jsonError("Invalid, expired or insufficient permission code"));
                return;
            }
            // ticketid may be a JSON number or a numeric string. states must be one of the three
            // values, while message is optional.
            Integer ticketId = getInt(req, "ticketid");
            String newState = getString(req, "states");
            String message = getString(req, "message");
            if (ticketId == null || newState == null || !Set.of("open", "close", "waiting").contains(newState)) {
                sendJson(ex, 400, jsonError("Invalid data"));
                return;
            }

            String category;
            JsonArray adminMsgs;
            // Reads the category and the existing admin messages first, so access can be checked
            // and the new reply appended to the full list.
            try (PreparedStatement ps = db.prepareStatement("SELECT category, messagesadmin FROM tickets WHERE id = ?")) {
                ps.setInt(1, ticketId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        sendJson(ex, 404, jsonError("Ticket not found"));
                        return;
                    }
                    category = rs.getString("category");
                    adminMsgs = JsonParser.parseString(rs.getString("messagesadmin")).getAsJsonArray();
                }
            } catch (SQLException e) {
                sendJson(ex, 500, jsonError("DB error"));
                return;
            }

            // The category check comes after the lookup, so an unknown id gets 404 before any 403.
            List<String> allowed = userCategories.getOrDefault(username.toLowerCase(), Collections.emptyList());
            if (!allowed.contains(category)) {
                sendJson(ex, 403, jsonError("No access to category"));
                return;
            }

            long now = System.currentTimeMillis() / 1000L;
            // An absent or empty message changes only the state and leaves the admin list as it
            // was.
            if (message != null && !message.isEmpty()) {
                JsonObject msgObj = new JsonObject();
                msgObj.addProperty("text", message);
                msgObj.addProperty("time", now);
                adminMsgs.add(msgObj);
            }

            try (PreparedStatement ps = db.prepareStatement(
                    "UPDATE tickets SET messagesadmin = ?, state = ? WHERE id = ?")) {
                // The whole list is rewritten, and the state is overwritten whether or not a
                // message was added.
                ps.setString(1, adminMsgs.toString());
                ps.setString(2, newState);
                ps.setInt(3, ticketId);
                ps.executeUpdate();
                JsonObject res = new JsonObject();
                res.addProperty("success", true);
                sendJson(ex, 200, res);
            } catch (SQLException e) {
                sendJson(ex, 500, jsonError("DB error"));
            }
        }

        // Synchronized for the same reason as handleRepMsg.
        private synchronized void handleUserMsg(String code, JsonObject req, HttpExchange ex) {
            String username = validateCode(code, false);
            if (username == null) {
                sendJson(ex, 403, jsonError("Invalid or expired code"));
                return;
            }
            Integer ticketId = getInt(req, "ticketid");
            String message = getString(req, "message");
            // Unlike an admin reply, a user reply must carry non-empty text.
            if (ticketId == null || message == null || message.isEmpty()) {
                sendJson(ex, 400, jsonError("Missing ticketid or message"));
                return;
            }

            String ticketOwner;
            JsonArray userMsgs;
            try (PreparedStatement ps = db.prepareStatement(
                    "SELECT username, messagesuser FROM tickets WHERE id = ?")) {
                ps.setInt(1, ticketId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        sendJson(ex, 404, jsonError("Ticket not found"));
                        return;
                    }
                    ticketOwner = rs.getString("username");
                    userMsgs = JsonParser.parseString(rs.getString("messagesuser")).getAsJsonArray();
                }
            } catch (SQLException e) {
                sendJson(ex, 500, jsonError("DB error"));
                return;
            }

            // Players may only add to tickets filed under their own name. The comparison is exact
            // and case-sensitive.
            if (!username.equals(ticketOwner)) {
                sendJson(ex, 403, jsonError("You can only reply to your own tickets"));
                return;
            }

            long now = System.currentTimeMillis() / 1000L;
            JsonObject msgObj = new JsonObject();
            msgObj.addProperty("text", message);
            msgObj.addProperty("time", now);
            userMsgs.add(msgObj);

            // Every user reply moves the ticket to waiting, whatever its previous state, including
            // close.
            try (PreparedStatement ps = db.prepareStatement(
                    "UPDATE tickets SET messagesuser = ?, state = 'waiting' WHERE id = ?")) {
                ps.setString(1, userMsgs.toString());
                ps.setInt(2, ticketId);
                ps.executeUpdate();
                JsonObject res = new JsonObject();
                res.addProperty("success", true);
                sendJson(ex, 200, res);
            } catch (SQLException e) {
                sendJson(ex, 500, jsonError("DB error"));
            }
        }

        /**
         * Values are trimmed. An absent key, or a value that is no string or number such as null,
         * gives null; getInt below likewise gives null when the value is not a number, so callers
         * answer 400 instead of throwing.
         */
        private String getString(JsonObject obj, String key) {
            // getAsString on a number or boolean primitive returns its text, so those values pass
            // through as strings too.
            return obj.has(key) && obj.get(key).isJsonPrimitive() ? obj.get(key).getAsString().trim() : null;
        }
        private Integer getInt(JsonObject obj, String key) {
            try {
                // A non-null getString result means the value is a primitive. getAsInt parses
                // string forms and throws NumberFormatException on non-numeric text, which is
                // caught here. Example: "7" gives 7, and "seven" gives null.
                return getString(obj, key) != null ? obj.get(key).getAsInt() : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        /**
         * Every error body carries the error text and success false; successful responses set
         * success true themselves.
         */
        private JsonObject jsonError(String msg) {
            JsonObject o = new JsonObject();
            o.addProperty("error", msg);
            o.addProperty("success", false);
            return o;
        }
        /**
         * Write failures, such as a client that has disconnected, are ignored and not reported
         * anywhere.
         */
        private void sendJson(HttpExchange ex, int code, JsonObject json) {
            String str = json.toString();
            try {
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(code, str.getBytes("UTF-8").length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(str.getBytes("UTF-8"));
                }
            } catch (IOException ignored) {}
        }
    }

    private class TicketCommand implements CommandExecutor {
        /**
         * True for /ticket-admin, which requires the oreoticket.admin permission and creates an
         * admin-rank code.
         */
        private final boolean admin;
        TicketCommand(boolean admin) { this.admin = admin; }
        @Override
        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
            // Only players can use the command, because the code is tied to the player's name.
            if (!(sender instanceof Player player)) {
                sender.sendMessage("Player only.");
                return true;
            }
            if (admin && !player.hasPermission("oreoticket.admin")) {
                player.sendMessage(ChatColor.RED + "No permission.");
                return true;
            }
            async(() -> {
                // Deleting the player's old row first keeps at most one code per player, so a new
                // link ends the previous one. If this delete fails, it is ignored, and the insert
                // below then fails on the primary key.
                try (PreparedStatement del = db.prepareStatement("DELETE FROM users WHERE username = ?")) {
                    del.setString(1, player.getName());
                    del.executeUpdate();
                } catch (SQLException ignored) {}

                // The new code is not checked against existing codes; a collision would violate
                // UNIQUE and be reported as a database error.
                String code = generateCode();
                String username = player.getName();
                String rank = admin ? "admin" : "member";
                long now = System.currentTimeMillis() / 1000L;
                try (PreparedStatement ps = db.prepareStatement(
                        "INSERT INTO users (username, code, rank, created_at) VALUES (?, ?, ?, ?)")) {
                    ps.setString(1, username);
                    ps.setString(2, code);
                    ps.setString(3, rank);
                    ps.setLong(4, now);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    // The task runs off the main thread, so player messages are handed to sync.
                    sync(() -> player.sendMessage(ChatColor.RED + "Database error."));
                    return;
                }

                // "-admin" is added only to the link. The database stores the bare 25-character
                // code, which is all that CODE_PATTERN accepts.
                String url = "http://" + publicIp + ":" + port + "/index.html/" + code + (admin ? "-admin" : "");
                sync(() -> {
                    player.sendMessage(ChatColor.GREEN + "Your ticket link:");
                    TextComponent component = new TextComponent(url);
                    component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
                    player.spigot().sendMessage(component);
                });
            });
            return true;
        }
    }

    private String generateCode() {
        // Each character is drawn uniformly from the 62 symbols in ALPHANUM, and 25 draws give a
        // string that matches CODE_PATTERN.
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(25);
        for (int i = 0; i < 25; i++) {
            sb.append(ALPHANUM.charAt(rnd.nextInt(ALPHANUM.length())));
        }
        return sb.toString();
    }

    /**
     * Runs on Bukkit's async pool, where several tasks can run at once; this is why the write
     * handlers are synchronized.
     */
    private void async(Runnable r) {
        new BukkitRunnable() {
            @Override
            public void run() { r.run(); }
        }.runTaskAsynchronously(this);
    }
    /**
     * Runs on the main server thread at the next tick, where player messages are sent.
     */
    private void sync(Runnable r) {
        new BukkitRunnable() {
            @Override
            public void run() { r.run(); }
        }.runTask(this);
    }

    /**
     * Returns the player name, or null for a malformed code, an unknown or expired code, a
     * non-admin code when admin is required, or a database error. Callers turn null into 403.
     */
    private String validateCode(String code, boolean requireAdmin) {
        if (code == null || !CODE_PATTERN.matcher(code).matches()) return null;
        // Schedules an async purge on every check but does not wait for it. The expiry condition
        // in the query decides validity on its own.
        cleanupExpiredTokens();
        try (PreparedStatement ps = db.prepareStatement(
                "SELECT username, rank FROM users WHERE code = ? AND created_at + (CASE WHEN rank = 'admin' THEN ? ELSE ? END) >= ?")) {
            long now = System.currentTimeMillis() / 1000L;
            ps.setString(1, code);
            ps.setLong(2, adminTokenExpirySeconds);
            ps.setLong(3, memberTokenExpirySeconds);
            ps.setLong(4, now);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String rank = rs.getString("rank");
                    // Admin codes also pass when requireAdmin is false, so admins can use the
                    // member actions too.
                    if (requireAdmin && !"admin".equals(rank)) return null;
                    return rs.getString("username");
                }
            }
        } catch (SQLException ignored) {}
        return null;
    }
}
