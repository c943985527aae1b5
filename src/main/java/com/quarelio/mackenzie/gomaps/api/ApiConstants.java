/*
 * Server base URL and endpoint paths that ApiManager joins into request URLs.
 */
package com.quarelio.mackenzie.gomaps.api;

/**
 * Constants used by the main API functions
 */
public interface ApiConstants {

    /**
     * The gomaps.api.url system property overrides this default; keep the trailing slash, since
     * paths are appended directly.
     */
    public String API_URL_PREFIX = System.getProperty("gomaps.api.url", "https://203.0.113.10/gomaps/public/");
    public String API_USER_LOGIN = "login";
    public String API_SEARCH_CO = "locations/search/coordinates";
    public String API_CREATE = "locations/create";
    public String API_SEARCH_NAME = "locations/search/name";
    public String API_VOTE = "votes";

}
