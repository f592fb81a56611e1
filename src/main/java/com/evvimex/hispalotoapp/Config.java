package com.evvimex.hispalotoapp;

public class Config {
    public static final int FILE_UPLOAD = 1;
    public static final String PUSH_NOTIFICATION = "pushNotification";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String TOPIC_GLOBAL = "global";
    static String urlLogin = "https://www.lotteryshop.example/acceso/";
    static String urlCart = "https://www.lotteryshop.example/compra/";
    static String urlBets = "https://www.lotteryshop.example/apuestas/";
    static String urlSettings = "https://www.lotteryshop.example/config/";
    static String notifEndpoint = "https://www.lotteryshop.example/data/?action=registerMobileDevice&deviceType=1&deviceId=";
    static String oauthTokenEndpoint = "https://www.lotteryshop.example/data/?action=accessAuthToken";
    static final String urlLogout = "https://www.lotteryshop.example/logout/";
    static String updateJsonService = "https://www.lotteryshop.example/data/?action=appJsonService";
    static String registerDeviceEndpoint = "https://www.lotteryshop.example/data/?action=registerMobileDevice";
    static final String keystore_biometrics_alias = "biometrics";
    public static int biometricStatus = -1;
    static final String mainUrl = "https://www.lotteryshop.example";
    static final String[] domains = {"www.lotteryshop.example", "www.lotteryshop-alt.example"};
    static final String appName = "LotteryShop";
    static final String appFullOrLite = "full";
    static final String appAlias = "LotteryShopAPP";
    public static String versionName = "0";
    public static int versionCode = 0;
    static final String SHARED_PREF = "ah_firebase";
}
