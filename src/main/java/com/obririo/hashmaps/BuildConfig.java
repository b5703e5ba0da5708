package com.obririo.hashmaps;

/**
 * The build's settings, as the Android build would generate them. No real keys exist here: the
 * keys are plain placeholders, and every outside service is reached on this machine.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.obririo.hashmaps";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "1.1.9";

    public static final String CLIENT_AUTH_KEY = "client-auth-key";
    public static final String FACEBOOK_APP_ID = "facebook-app-id";
    public static final String APPINSIGHT_APP_ID = "appinsight-app-id";
    public static final String BING_MAPS_KEY = "bing-maps-key";
    public static final String BING_PLACES_API_APP_ID = "bing-places-app-id";
    public static final String GOOGLE_CLIENT_ID = "google-client-id";
    public static final String MS_APP_CLIENT_ID = "ms-app-client-id";
    public static final String HOCKEYAPP_APP_ID_DEV = "hockeyapp-app-id-dev";
    public static final String HOCKEYAPP_APP_ID_DOGFOOD = "hockeyapp-app-id-dogfood";
    public static final String KEY_STORE_ALIAS = "hashmaps";

    /**
     * Protocol and host of the outside services; all of them point at the replacement server.
     */
    public static final String SERVICE_PROTOCOL = "http://";
    public static final String SERVICE_HOST = "localhost:18732/";
    /**
     * One base per service on that server; the first path segment tells the server which service
     * is meant (the Hashmaps API keeps its own /api/v2/ path).
     */
    public static final String HASH_MAPS_API_HOST = SERVICE_HOST + "api/v2/";
    public static final String HASH_MAPS_BLOB_HOST = SERVICE_HOST + "blob/";
    public static final String VIRTUAL_EARTH_URL = SERVICE_PROTOCOL + SERVICE_HOST + "virtualearth/";
    public static final String BING_APIS_URL = SERVICE_PROTOCOL + SERVICE_HOST + "bingapis/";
    public static final String OBRIRIO_URL = SERVICE_PROTOCOL + SERVICE_HOST + "obririo/";
    public static final String GRAPH_URL = SERVICE_PROTOCOL + SERVICE_HOST + "graph/";
}
