package com.tormeza.xtreme411.models;

public class Constants {
    // region Variables
    private static boolean IS_LOCAL_MODE = false; // If true, will use Local site, else Live site
    private static boolean IS_HTTPS = true; // If true, will load SSL protocol
    public static final String LOCAL_SITE_PROPERTY = "xtreme411.localSite"; // host:port of a local site (the stub web service); set, it switches to local mode over http
    // endregion Variables

    // region Methods
    public static String WebsiteUrl() {
        String result;
        String localSite = System.getProperty(LOCAL_SITE_PROPERTY);
        if (localSite != null)
            result = String.format("http://%s/site.example", localSite);
        else if (IS_LOCAL_MODE)
            result = String.format("http%s://10.10.10.28/site.example", (IS_HTTPS ? "s" : ""));
        else
            result = String.format("http%s://www.site.example", (IS_HTTPS ? "s" : ""));
        return result;
    }

    public static String WebsiteRestUrl() {
        return WebsiteUrl() + "/rest";
    }
    // endregion Methods
}
