/*
 * Drives the plugin end to end: one StandInServer, started on its own thread, enables it with a
 * config.yml written into a temporary folder on a free port. The tests then type chat lines to it
 * and call the page and the /api endpoint over HTTP. Typed lines go through the server's
 * main-thread queue, and type() searches the captured console output from just before the line for
 * the expected answer, such as a link whose code then authenticates API calls. All tests share the
 * one server, its database and its player state, so codes, ops and cooldowns carry from test to
 * test. The stop test is ordered last because it shuts everything down.
 */
package org.velmelor.oreoticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plugin as a server does: the stand-in server enables it from plugin.yml in a temporary
 * folder, players type commands, and the page and the API are called on localhost.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OreoticketTest {
    /**
     * Group 1 is the port, group 2 the 25-character code and group 3 the optional -admin suffix; a
     * member link gives null for group 3 and an admin link gives "-admin".
     */
    private static final String LINK = "http://localhost:(\\d+)/index.html/([A-Za-z0-9]{25})(-admin)?";
    /**
     * Collects everything the server prints; helpers search it only past an offset, so answers to
     * earlier lines are not matched again.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private static final HttpClient http = HttpClient.newHttpClient();

    @TempDir
    static Path folder;
    /**
     * Picked in start and written into config.yml, so the plugin listens where uri() sends
     * requests.
     */
    private static int port;
    private static StandInServer server;
    private static Thread mainThread;

    /**
     * The id of a filed ticket together with the member code that filed it, which later calls use
     * to read the ticket back.
     */
    private record Filed(String code, int id) {}

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the system choose a free port, and closing the socket at once frees
        // it for the plugin.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Steve's user-categories entry [Bug] is what limits the admin in later tests to Bug
        // tickets, and Mia's [Griefing] is checked in the categories test.
        Path config = folder.resolve("plugins/Oreoticket/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, """
                port: %d
                ip: localhost
                ticket-cooldown: 50
                token-expiry:
                  member: 3600
                  admin: 1800
                categories: [General, Bug, Griefing]
                user-categories:
                  Steve: [Bug]
                  Mia: [Griefing]
                """.formatted(port));
        server = new StandInServer(folder.toFile(), new PrintStream(output, true));
        // run() blocks taking tasks until stop, so it needs its own thread; a checked exception is
        // rethrown unchecked because a Runnable cannot throw it.
        mainThread = new Thread(() -> {
            try {
                server.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        mainThread.start();
        // run() prints the line starting with Done. only after setEnabled(true) returns, so no
        // test types before the plugin is enabled.
        awaitOutput(0, "Done\\.");
    }

    @Test
    void ticketSendsAMemberLinkThatTheNextOneReplaces() throws Exception {
        Matcher link = type("Alex /ticket", "\\[Alex\\] " + LINK);
        assertEquals(String.valueOf(port), link.group(1));
        assertNull(link.group(3));
        String first = link.group(2);
        assertEquals(200, status(api(first, "getcategories")));
        // A command typed without a player name comes from the console, which the plugin refuses.
        type("/ticket", "\\[Console\\] Player only\\.");

        // A second /ticket by the same player issues a new code, and the first one then gets 403.
        String second = code("Alex", "/ticket");
        assertEquals(403, status(api(first, "getcategories")));
        assertEquals(200, status(api(second, "getcategories")));
    }

    @Test
    void ticketAdminNeedsThePermission() throws Exception {
        type("Bob /ticket-admin", "\\[Bob\\] No permission\\.");
        // Typed lines run in queue order on the server's main thread, so Steve is op before his
        // command is handled.
        server.type("op Steve");
        Matcher link = type("Steve /ticket-admin", LINK);
        assertEquals("-admin", link.group(3));
        assertEquals(200, status(api(link.group(2), "gettickets")));
    }

    @Test
    void pageIsServedAtTheLinkAndNothingOutsideWeb() throws Exception {
        HttpResponse<String> page = get("/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<script src=\"/assets/index-DTdwh1cc.js\">"));
        assertEquals(page.body(), get("/index.html/" + code("Alex", "/ticket")).body());
        HttpResponse<String> script = get("/assets/index-DTdwh1cc.js");
        assertTrue(script.headers().firstValue("Content-Type").orElse("").startsWith("application/javascript"));
        assertEquals(404, get("/assets/missing.js").statusCode());
        // A path that climbs out of the served folder gets 403 instead of the config file.
        assertEquals(403, get("/../config.yml").statusCode());
    }

    @Test
    void categoriesAreTheGlobalListUnlessTheUserHasTheirOwn() throws Exception {
        // Alex has no user-categories entry, so the global list comes back in config order.
        assertEquals("[\"General\",\"Bug\",\"Griefing\"]",
                api(code("Alex", "/ticket"), "getcategories").get("categories").toString());
        assertEquals("[\"Griefing\"]", api(code("Mia", "/ticket"), "getcategories").get("categories").toString());
    }

    @Test
    void memberFilesATicketAndSeesIt() throws Exception {
        String code = code("Carl", "/ticket");
        // A missing description gives 400, a category outside the player's list (Staff here) gives
        // 403, and a second ticket within the cooldown of 50 gives 429.
        assertEquals(400, status(api(code, "createticket", "title", "Lag", "categories", "Bug")));
        assertEquals(403, status(api(code, "createticket", "title", "Lag", "description", "Spikes", "categories", "Staff")));
        assertEquals(200, status(api(code, "createticket", "title", "Lag", "description", "Spikes", "categories", "Bug")));
        assertEquals(429, status(api(code, "createticket", "title", "More", "description", "Again", "categories", "Bug")));

        JsonArray tickets = api(code, "getmytickets").getAsJsonArray("tickets");
        assertEquals(1, tickets.size());
        JsonObject ticket = tickets.get(0).getAsJsonObject();
        assertEquals("Lag", ticket.get("title").getAsString());
        assertEquals("Bug", ticket.get("category").getAsString());
        assertEquals("open", ticket.get("state").getAsString());
        assertEquals("Spikes", text(ticket, "user_messages", 0));
        assertEquals(0, ticket.getAsJsonArray("admin_messages").size());
    }

    @Test
    void adminSeesOnlyTheTicketsOfTheirCategories() throws Exception {
        Filed bug = fileTicket("Dana", "Bug");
        Filed griefing = fileTicket("Mia", "Griefing");
        // The code belongs to Steve, whose own list is [Bug], so every listed ticket must be a Bug
        // one and Mia's Griefing ticket stays hidden; Bug tickets from other tests may appear as
        // well, hence the search for Dana's.
        JsonArray tickets = api(adminCode(), "gettickets").getAsJsonArray("tickets");
        boolean seen = false;
        for (var ticket : tickets) {
            assertEquals("Bug", ticket.getAsJsonObject().get("category").getAsString());
            seen |= ticket.getAsJsonObject().get("id").getAsInt() == bug.id()
                    && ticket.getAsJsonObject().get("username").getAsString().equals("Dana");
        }
        assertTrue(seen);
        // A member code may not list all tickets.
        assertEquals(403, status(api(griefing.code(), "gettickets")));
    }

    @Test
    void adminRepliesAndSetsTheState() throws Exception {
        Filed bug = fileTicket("Erin", "Bug");
        Filed griefing = fileTicket("Finn", "Griefing");
        String admin = adminCode();
        // State done with no message gets 400, an id with no ticket gets 404, and Finn's Griefing
        // ticket, outside Steve's Bug list, gets 403.
        assertEquals(400, status(api(admin, "repmsg", "ticketid", bug.id(), "states", "done")));
        assertEquals(404, status(api(admin, "repmsg", "ticketid", 99999, "states", "open")));
        assertEquals(403, status(api(admin, "repmsg", "ticketid", griefing.id(), "states", "open")));
        assertEquals(200, status(api(admin, "repmsg", "ticketid", bug.id(), "states", "close", "message", "Fixed")));

        JsonObject ticket = newestTicket(bug.code());
        assertEquals("close", ticket.get("state").getAsString());
        assertEquals("Fixed", text(ticket, "admin_messages", 0));
    }

    @Test
    void memberRepliesOnTheirOwnTicketOnly() throws Exception {
        Filed own = fileTicket("Gwen", "General");
        Filed other = fileTicket("Hugo", "General");
        // A blank message gets 400 and a reply on Hugo's ticket gets 403, while a reply on one's
        // own ticket sets its state to waiting.
        assertEquals(400, status(api(own.code(), "usermsg", "ticketid", own.id(), "message", "  ")));
        assertEquals(403, status(api(own.code(), "usermsg", "ticketid", other.id(), "message", "Hi")));
        assertEquals(200, status(api(own.code(), "usermsg", "ticketid", own.id(), "message", "Any news?")));

        JsonObject ticket = newestTicket(own.code());
        assertEquals("waiting", ticket.get("state").getAsString());
        // Index 0 holds the description Please from fileTicket, so the reply sits at index 1.
        assertEquals("Any news?", text(ticket, "user_messages", 1));
    }

    @Test
    void apiRefusesBadRequestsAndExpiredCodes() throws Exception {
        assertEquals(405, get("/api").statusCode());
        // Malformed JSON, and JSON with a code but no auction, both get 400.
        assertEquals(400, status(post("{bad")));
        assertEquals(400, status(post("{\"code\":\"x\"}")));
        String member = code("Ivan", "/ticket");
        assertEquals(400, status(api(member, "dance")));
        // A code of the wrong length and a well-formed code that was never issued both get 403.
        assertEquals(403, status(api("short", "getcategories")));
        assertEquals(403, status(api("A".repeat(25), "getcategories")));

        // Codes are aged in main.db: no setting or clock passes the expiry check.
        age(member, 1900);
        assertEquals(200, status(api(member, "getcategories")));
        // The ages add up: the 1900 above stays within the member expiry of 3600, and 1800 more
        // makes 3700, which is past it.
        age(member, 1800);
        assertEquals(403, status(api(member, "getcategories")));
        String admin = adminCode();
        // 1900 alone is past the admin expiry of 1800.
        age(admin, 1900);
        assertEquals(403, status(api(admin, "gettickets")));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopDisablesThePlugin() throws Exception {
        server.type("stop");
        // Waits up to 10 seconds for run() to leave its loop after stop.
        mainThread.join(10000);
        // The test expects nothing to answer on the port once the plugin is disabled.
        assertThrows(IOException.class, () -> get("/"));
    }

    // Waits for the server to print a match of the pattern after the given offset.
    private static Matcher awaitOutput(int from, String pattern) throws InterruptedException {
        Pattern compiled = Pattern.compile(pattern);
        // 200 tries 50 ms apart give up after about 10 seconds.
        for (int i = 0; i < 200; i++) {
            Matcher matcher = compiled.matcher(output.toString().substring(from));
            if (matcher.find()) return matcher;
            Thread.sleep(50);
        }
        throw new AssertionError("No output matching " + pattern + " in:\n" + output);
    }

    private static Matcher type(String line, String answer) throws InterruptedException {
        // The offset is taken before typing, so only output printed from now on can match.
        int from = output.toString().length();
        server.type(line);
        return awaitOutput(from, answer);
    }

    private static String code(String player, String command) throws InterruptedException {
        return type(player + " " + command, LINK).group(2);
    }

    private static String adminCode() throws InterruptedException {
        // Repeating op only sets the flag again on Steve, who may already be op from an earlier
        // test.
        server.type("op Steve");
        return code("Steve", "/ticket-admin");
    }

    // Files a ticket as the player, with a new code, so that no cooldown is running.
    private static Filed fileTicket(String player, String category) throws Exception {
        String code = code(player, "/ticket");
        assertEquals(200, status(api(code, "createticket", "title", "Help", "description", "Please", "categories", category)));
        // The id is read back from the player's newest ticket; the createticket answer is used
        // only for its status.
        return new Filed(code, newestTicket(code).get("id").getAsInt());
    }

    // getmytickets lists the newest ticket first.
    private static JsonObject newestTicket(String code) throws Exception {
        return api(code, "getmytickets").getAsJsonArray("tickets").get(0).getAsJsonObject();
    }

    private static void age(String code, long seconds) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/Oreoticket/main.db"));
             PreparedStatement ps = db.prepareStatement("UPDATE users SET created_at = created_at - ? WHERE code = ?")) {
            ps.setLong(1, seconds);
            ps.setString(2, code);
            // Exactly one users row must match the code, else the code was never stored.
            assertEquals(1, ps.executeUpdate());
        }
    }

    private static String text(JsonObject ticket, String messages, int index) {
        return ticket.getAsJsonArray(messages).get(index).getAsJsonObject().get("text").getAsString();
    }

    /**
     * fields alternate name and value, and each value is sent as a string, so ticketid 99999 goes
     * as "99999".
     */
    private static JsonObject api(String code, String auction, Object... fields) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("auction", auction);
        for (int i = 0; i < fields.length; i += 2) body.addProperty((String) fields[i], String.valueOf(fields[i + 1]));
        return post(body.toString());
    }

    // The answer's JSON, with its HTTP status added as "status".
    private static JsonObject post(String body) throws Exception {
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(uri("/api"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // Error answers are parsed too, so the tests expect /api to answer with a JSON object even
        // when it refuses.
        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
        json.addProperty("status", response.statusCode());
        return json;
    }

    private static int status(JsonObject answer) {
        return answer.get("status").getAsInt();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static URI uri(String path) {
        return URI.create("http://localhost:" + port + path);
    }
}
