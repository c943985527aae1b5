package com.quarelio.mackenzie.gomaps.api;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: runs every API call against the server at gomaps.api.url, as an app would.
 * Not run by "mvn test"; see README.md for the command that runs it against stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiExample {

    /**
     * Answer of the most recent call, so a step can use what the one before it returned.
     */
    private JSONObject last;

    private ApiCallCompletionListener<JSONObject> print(String call) {
        return (success, e, response) -> {
            System.out.println(call + ": success=" + success + " " + response);
            last = response;
        };
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiManager api = new ApiManager();
        api.userLogin("ash", "pikachu", "register", context, print("register"));
        api.userLogin("ash", "pikachu", "login", context, print("login"));
        api.addPoke("Pikachu", "Under the big oak", "45.5017", "-73.5673", context, print("add"));
        api.addPoke("Eevee", "By the fountain", "45.5030", "-73.5660", context, print("add"));
        // Reads the answer of the Eevee add, so that callback must already have run; a null answer
        // or one without "location" stops the run with an exception.
        String eeveeId = last.getJSONObject("location").getString("id");
        api.getPokemons("45.5020", "-73.5670", context, print("list near"));
        api.searchPokemons("45.5020", "-73.5670", "eev", context, print("search 'eev'"));
        api.vote(eeveeId, "up", context, print("vote up on " + eeveeId));
    }
}
