/*
 * Holds app-wide settings as public static fields: server endpoint URLs made by appending script
 * names to one base address, a few fixed labels and codes, and action strings grouped in nested
 * interfaces. Most fields are non-final, so any code can reassign them at runtime, while the URL
 * fields are computed once when the class initializes.
 */
package net.talrolor.panic.button.utility;

public class Constants {

    /**
     * Must stay declared above the URLs built from it. Those built through Constants.APP_BASE_URL
     * would still compile if it moved below them, but would start with "null". The system
     * property panic.api.url points it at another server.
     */
    public static String APP_BASE_URL = System.getProperty("panic.api.url", "https://app.panic-alert.example/panic-app/api/");

    /***************************************RESPONDER***************************************************/
    public static String APP_SECURITY_ID = "";


    /**
     * Final and set from a literal, so it is a compile-time constant that other classes copy into
     * their own code when compiled.
     */
    public static final String SECURITY_COMPANY_NAME = "Protech";

    public static String PRIVACY_POLICY_URL = "http://www.panic-alert.example/privacy_policy.htm";

    public static int SHAKE_SENSTIVITY = 30;
    public static String VIEW_ALL_ALERTS_URL = "http://crimemap.panic-alert.example/";
    /**
     * Concatenated once during class initialization, so assigning a new APP_BASE_URL later leaves
     * this and every URL below unchanged; another server must be chosen through the system
     * property before Constants is first used.
     */
    public static String REGISTRATION_URL = APP_BASE_URL + "user_registration.php";
    public static String PANIC_ACTIVATE_URL = APP_BASE_URL + "log_activation_details.php";
    public static String GET_USER_DETAILS_URL = APP_BASE_URL + "get_user_details.php";
    public static String PANIC_DEACTIVATE_URL = APP_BASE_URL + "deactivate.php";
    public static String GET_CRIMES_URL = APP_BASE_URL + "get_crimes.php";
    public static String ADD_CRIMES_URL = APP_BASE_URL + "add_crime.php";
    public static String PPP_URL = APP_BASE_URL + "add_token.php";
    public static String GET_SHARE_CRIME_URL = APP_BASE_URL + "get_crime_map.php";

    /***************************************RESPONDER***************************************************/
    public static String RESPONDER_LOGIN_URL = Constants.APP_BASE_URL + "responder_login.php";
    public static String RESPONDER_GET_COMPANIES_URL = Constants.APP_BASE_URL + "get_securiry_companies.php";
    public static String RESPONDER_UPDATE_URL = Constants.APP_BASE_URL + "responder_update.php";
    public static String RESPONDER_REGISTRATION_URL = Constants.APP_BASE_URL + "responder_registration.php";
    public static String RESPONDER_NOTIFY_URL = APP_BASE_URL + "responder_notify.php";
    public static String RESPONDER_AUTO_LOGIN_LOGOUT_URL = APP_BASE_URL + "responder_logout_auto_login.php";
    public static String RESPONDER_DISTANCE_URL = APP_BASE_URL + "responder_distance.php";

    public static final int CALLING_REQUEST_CODE = 100;

    public static final String IS_PANIC_RUNNING = "IS_PANIC_RUNNING";
    public static final String IS_RESPONDER_PANIC_RUNNING = "IS_RESPONDER_PANIC_RUNNING";


    /**
     * Fields declared in an interface are implicitly public, static and final, so these action
     * strings cannot be reassigned despite lacking the final keyword.
     */
    public interface ACTION {
        public static String MAIN_ACTION = "com.truiton.foregroundservice.action.main";
        public static String WEAR_START_ACTION = "com.truiton.foregroundservice.action.stopforeground";
        public static String ACTIVATE_PANIC = "com.panic.action.activate";
        public static String ACTIVATE_RESPONDER = "com.panic.action.responder";
    }

    /**
     * Implicitly final like the ACTION fields, so 101 is a compile-time constant.
     */
    public interface NOTIFICATION_ID {
        public static int FOREGROUND_SERVICE = 101;
    }



}
