package com.quarelio.mackenzie.gomaps.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each API call against a server on 127.0.0.1 at gomaps.api.url
 */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ApiManager apiManager = new ApiManager();
    private HttpServer server;
    private String request;
    private String contentType;
    /**
     * These defaults, a 200 reply with a success status, serve tests that don't set their own;
     * JUnit builds a fresh instance per test, so one test's changes never reach another.
     */
    private int code = 200;
    private String answer = "{\"status\":\"success\"}";
    /**
     * Boxed so that null can mean the callback has not run yet; loginAnswered and
     * unreachableServerFails reset it to null before calling.
     */
    private Boolean success;
    private JSONObject response;
    private final ApiCallCompletionListener<JSONObject> callback = (ok, e, res) -> {
        success = ok;
        response = res;
    };

    @Before
    public void startServer() throws Exception {
        // URI.getPort returns -1 when the prefix has no explicit port, and InetSocketAddress
        // rejects -1, so the prefix must name one.
        int port = URI.create(ApiConstants.API_URL_PREFIX).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // For a GET the body is empty, so the string still ends with the space after the path,
            // as in "GET /gomaps/public/votes/7/up ".
            request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, while 0 would mean a chunked
            // body, so an empty answer is sent with no body at all.
            exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void registerSendsUserWithRegisterAction() throws Exception {
        answer = "{\"status\":\"success\",\"user\":{\"id\":1,\"username\":\"ash\"}}";
        apiManager.userLogin("ash", "pikachu", "register", context, callback);
        // The body check depends on the key order of the JSON that is sent: username, password,
        // then action.
        assertEquals("POST /gomaps/public/login "
                + "{\"username\":\"ash\",\"password\":\"pikachu\",\"action\":\"register\"}", request);
        assertEquals("application/json", contentType);
        assertTrue(success);
        assertEquals("200", response.getString("status_code"));
        assertEquals("ash", response.getJSONObject("user").getString("username"));
    }

    @Test
    public void loginSendsUserWithLoginAction() throws Exception {
        answer = "{\"status\":\"success\",\"user\":{\"id\":1,\"username\":\"ash\"}}";
        apiManager.userLogin("ash", "pikachu", "login", context, callback);
        assertEquals("POST /gomaps/public/login "
                + "{\"username\":\"ash\",\"password\":\"pikachu\",\"action\":\"login\"}", request);
        assertTrue(success);
        assertEquals(1, response.getJSONObject("user").getInt("id"));
    }

    @Test
    public void getPokemonsSendsThePlace() throws Exception {
        answer = "{\"status\":\"success\",\"locations\":[{\"id\":4,\"name\":\"Pikachu\"}]}";
        apiManager.getPokemons("45.5", "-73.6", context, callback);
        assertEquals("POST /gomaps/public/locations/search/coordinates "
                + "{\"lat\":\"45.5\",\"long\":\"-73.6\"}", request);
        assertTrue(success);
        assertEquals("Pikachu", response.getJSONArray("locations").getJSONObject(0).getString("name"));
    }

    @Test
    public void addPokeSendsPokemonAndPlace() throws Exception {
        answer = "{\"status\":\"success\",\"location\":{\"id\":5,\"votes\":0}}";
        apiManager.addPoke("Eevee", "By the fountain", "45.5", "-73.6", context, callback);
        assertEquals("POST /gomaps/public/locations/create {\"name\":\"Eevee\","
                + "\"details\":\"By the fountain\",\"lat\":\"45.5\",\"long\":\"-73.6\"}", request);
        assertTrue(success);
        assertEquals(5, response.getJSONObject("location").getInt("id"));
    }

    @Test
    public void searchPokemonsSendsPlaceAndName() throws Exception {
        answer = "{\"status\":\"success\",\"locations\":[{\"id\":5,\"name\":\"Eevee\"}]}";
        // The login exchange is overwritten in request by the search that follows, so only the
        // search request is asserted; the login just comes first.
        apiManager.userLogin("ash", "pikachu", "login", context, callback);
        apiManager.searchPokemons("45.5", "-73.6", "eev", context, callback);
        assertEquals("POST /gomaps/public/locations/search/name "
                + "{\"lat\":\"45.5\",\"long\":\"-73.6\",\"name\":\"eev\"}", request);
        assertTrue(success);
        assertEquals(5, response.getJSONArray("locations").getJSONObject(0).getInt("id"));
    }

    @Test
    public void voteGetsTheLocationAndType() throws Exception {
        answer = "{\"status\":\"success\",\"votes\":3}";
        apiManager.vote("7", "up", context, callback);
        assertEquals("GET /gomaps/public/votes/7/up ", request);
        assertTrue(success);
        assertEquals(3, response.getInt("votes"));
    }

    /**
     * Sets the reply, clears success, runs a login and returns what the callback reported, or null
     * if it never ran.
     */
    private Boolean loginAnswered(int statusCode, String body) {
        code = statusCode;
        answer = body;
        success = null;
        apiManager.userLogin("ash", "pikachu", "login", context, callback);
        return success;
    }

    @Test
    public void postAnswerGivesSuccessByStatusAndCode() {
        String failed = "{\"status\":\"failed\",\"message\":\"Wrong password\"}";
        assertFalse(loginAnswered(200, failed));
        assertTrue(loginAnswered(500, "{}"));
        // A 404 fails even when its body carries a success status, and an empty 404 body fails
        // too.
        assertFalse(loginAnswered(404, "{\"status\":\"success\"}"));
        assertFalse(loginAnswered(404, ""));
    }

    @Test
    public void voteWithoutSuccessStatusFails() throws Exception {
        // A body that isn't JSON, sent with code 200, must still end in failure rather than an
        // exception.
        answer = "Bad gateway";
        apiManager.vote("99", "up", context, callback);
        assertFalse(success);
        answer = "{\"status\":\"failed\",\"message\":\"Unknown location\"}";
        apiManager.vote("99", "up", context, callback);
        assertFalse(success);
        assertEquals("Unknown location", response.getString("message"));
    }

    @Test
    public void unreachableServerFails() {
        // Once stopped, connections are refused, so ServerRequest catches the IOException and
        // returns null; both the POST-based login and the GET-based vote must then report false.
        server.stop(0);
        apiManager.userLogin("ash", "pikachu", "login", context, callback);
        assertFalse(success);
        // Cleared so that the false left over from login can't satisfy the vote assert.
        success = null;
        apiManager.vote("7", "up", context, callback);
        assertFalse(success);
    }
}
