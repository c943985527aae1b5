package com.quarelio.mackenzie.gomaps.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages API calls to the server backend (all API calls)
 */
public class ApiManager implements ApiConstants {

    /**
     * Each call rebuilds this, and its Runnable reads the field when it runs rather than capturing
     * a copy. That works only while each Runnable runs straight away on the calling thread.
     */
    private JSONObject jsonObject = new JSONObject();
    private ServerRequest mServerRequest = new ServerRequest();

    /**
     * Login the user
     * @param username Entered username that the user has chosen
     * @param password Entered password that the user has chosen
     * @param type What the user is trying to do (register or login)
     * @param context Context of the calling activity
     * @param callback Callback for when the call returns
     */
    @SuppressLint("DefaultLocale")
    public void userLogin(String username, String password, String type, Context context,
                          final ApiCallCompletionListener<JSONObject> callback) {
        try {
            // A fresh object per call, so keys left from an earlier call (e.g. "details" from
            // addPoke) are not sent again.
            jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("password", password);

            // Any type other than exactly "register" sends a login. A null type throws
            // NullPointerException before any request is made.
            if (type.equals("register")) {
                jsonObject.put("action", "register");
            } else {
                jsonObject.put("action", "login");
            }
        } catch (JSONException ex) {
            Log.e("Exception", "" + ex);
        }
        Runnable r = new Runnable() {
            public void run() {

                final JSONObject res = mServerRequest.postRequest(API_URL_PREFIX + API_USER_LOGIN,
                        jsonObject, context);

                if (res != null) {

                    try {
                        Log.e("stat code", "= " + res.getString("status_code"));

                        // Only 200 and 500 reach the status check. Either one counts as success
                        // unless the body has status "failed"; every other code is a failure.
                        if (res.getString("status_code").equals("200") ||
                                res.getString("status_code").equals("500")) {

                            if ((res.has("status")) && res.getString("status").equals("failed")) {
                                callback.onComplete(false, null, res);
                            } else {
                                callback.onComplete(true, null, res);
                            }

                        } else {
                            callback.onComplete(false, null, res);
                        }
                    } catch (JSONException e) {
                        System.out.println("Error parsing JSON");
                    }
                } else {
                    // A null result from postRequest is reported as failure with neither an
                    // exception nor a response.
                    callback.onComplete(false, null, null);
                }
            }
        };
        // run() is a plain method call, not a new thread. The request and the callback both
        // complete on the caller's thread before userLogin returns.
        r.run();
    }

    /**
     * Get all pokemons that are near the given location
     * @param lat User's current latitude
     * @param lng User's current longitude
     * @param context Context of the calling activity
     * @param callback Callback for when the call returns
     */
    @SuppressLint("DefaultLocale")
    public void getPokemons(String lat, String lng, Context context,
                            final ApiCallCompletionListener<JSONObject> callback) {

        try {
            jsonObject = new JSONObject();
            jsonObject.put("lat", lat);
            // Longitude is sent under the key "long"; addPoke and searchPokemons use the same key.
            jsonObject.put("long", lng);
        } catch (JSONException ex) {
            Log.e("Exception", "" + ex);
        }
        Runnable r = new Runnable() {
            public void run() {

                final JSONObject res = mServerRequest.postRequest(API_URL_PREFIX + API_SEARCH_CO,
                        jsonObject, context);

                if (res != null) {

                    try {
                        Log.e("stat code", "= " + res.getString("status_code"));

                        // Same rule as userLogin: 200 or 500 without status "failed" is success,
                        // anything else is failure.
                        if (res.getString("status_code").equals("200") ||
                                res.getString("status_code").equals("500")) {

                            if ((res.has("status")) && res.getString("status").equals("failed")) {
                                callback.onComplete(false, null, res);
                            } else {
                                callback.onComplete(true, null, res);
                            }

                        } else {
                            callback.onComplete(false, null, res);
                        }
                    } catch (JSONException e) {
                        System.out.println("Error parsing JSON");
                    }
                } else {
                    callback.onComplete(false, null, null);
                }
            }
        };
        // Runs synchronously on the caller's thread, as in userLogin.
        r.run();
    }

    /**
     * Create a pokemon at the given location
     * @param name Name of the pokemon
     * @param details Details of the pokemon
     * @param lat Latitude of the pokemon
     * @param lng Longitude of the pokemon
     * @param context Context of the calling activity
     * @param callback Callback for when the call returns
     */
    @SuppressLint("DefaultLocale")
    public void addPoke(String name, String details, String lat, String lng,
                        Context context, final ApiCallCompletionListener<JSONObject> callback) {

        try {
            jsonObject = new JSONObject();
            jsonObject.put("name", name);
            jsonObject.put("details", details);
            jsonObject.put("lat", lat);
            // Coordinates are sent as the strings given, with no parsing or range check here.
            jsonObject.put("long", lng);
        } catch (JSONException ex) {
            Log.e("Exception", "" + ex);
        }
        Runnable r = new Runnable() {
            public void run() {

                final JSONObject res = mServerRequest.postRequest(API_URL_PREFIX + API_CREATE,
                        jsonObject, context);

                if (res != null) {

                    try {
                        Log.e("stat code", "= " + res.getString("status_code"));

                        // Same status-code and "failed" rule as userLogin.
                        if (res.getString("status_code").equals("200") ||
                                res.getString("status_code").equals("500")) {

                            if ((res.has("status")) && res.getString("status").equals("failed")) {
                                callback.onComplete(false, null, res);
                            } else {
                                callback.onComplete(true, null, res);
                            }

                        } else {
                            callback.onComplete(false, null, res);
                        }
                    } catch (JSONException e) {
                        System.out.println("Error parsing JSON");
                    }
                } else {
                    callback.onComplete(false, null, null);
                }
            }
        };
        r.run();
    }

    /**
     * Search for specific pokemons by name
     * @param lat User's current latitude
     * @param lng User's current longitude
     * @param name Name of the pokemon that the user wants to find
     * @param context Context of the calling activity
     * @param callback Callback for when the call returns
     */
    @SuppressLint("DefaultLocale")
    public void searchPokemons(String lat, String lng, String name, Context context,
                         final ApiCallCompletionListener<JSONObject> callback) {

        try {
            jsonObject = new JSONObject();
            jsonObject.put("lat", lat);
            jsonObject.put("long", lng);
            // The name filter travels with the coordinates in one body, so callers must supply all
            // three.
            jsonObject.put("name", name);
        } catch (JSONException ex) {
            Log.e("Exception", "" + ex);
        }
        Runnable r = new Runnable() {
            public void run() {

                final JSONObject res = mServerRequest.postRequest(API_URL_PREFIX +
                                API_SEARCH_NAME, jsonObject, context);

            if (res != null) {

                try {
                    Log.e("stat code", "= " + res.getString("status_code"));

                    // Same status-code and "failed" rule as userLogin.
                    if (res.getString("status_code").equals("200") ||
                            res.getString("status_code").equals("500")) {

                        if ((res.has("status")) && res.getString("status").equals("failed")) {
                            callback.onComplete(false, null, res);
                        } else {
                            callback.onComplete(true, null, res);
                        }

                    } else {
                        callback.onComplete(false, null, res);
                    }
                } catch (JSONException e) {
                    System.out.println("Error parsing JSON");
                }
            } else {
                callback.onComplete(false, null, null);
            }
        }
    };
        r.run();
    }

    /**
     * Submit a vote on a pokemon
     * @param loc_id ID of the location that has been voted on
     * @param type Vote type
     * @param context Context of the calling activity
     * @param callback Callback for when the call returns
     */
    @SuppressLint("DefaultLocale")
    public void vote(String loc_id, String type, Context context,
                               final ApiCallCompletionListener<JSONObject> callback) {

        Runnable r = new Runnable() {
            public void run() {

                // Unlike the other calls this is a GET with no body. loc_id and type are appended
                // to the path as given: loc_id "7" and type "x" request API_URL_PREFIX +
                // "votes/7/x".
                final ArrayList<String> response = mServerRequest.getRequest(API_URL_PREFIX +
                        API_VOTE + "/" + loc_id + "/" + type, context);

                if (response != null) {
                    // Starts empty, so a body that fails to parse still reaches the status check
                    // below. There the missing "status" throws, and the callback gets failure with
                    // that exception.
                    JSONObject res = new JSONObject();
                    if (response != null) {
                        try {
                            // Element 1 of the getRequest result is parsed as the JSON body.
                            res = new JSONObject(response.get(1));

                        } catch (JSONException e) {
                            System.out.println("JSON Parser: Error parsing data " + e.toString());
                            Log.e("Parse error", "Yes");
                        }
                    }

                try {
                    // Unlike the other calls, a vote is a success only when status is exactly
                    // "success". No HTTP status code is checked.
                    if (res.getString("status").equals("success")) {
                        callback.onComplete(true, null, res);
                    } else {
                        callback.onComplete(false, null, res);
                    }

                } catch (JSONException e) {
                    System.out.println("Error parsing JSON");
                    callback.onComplete(false, e, res);
                }

            } else {
                // A null result from getRequest is reported as failure with no exception and no
                // response.
                callback.onComplete(false, null, null);
            }
            }
        };
        r.run();

    }


}
