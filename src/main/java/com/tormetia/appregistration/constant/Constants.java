/*
 * Collects shared values in one class: activity request codes, intent extra keys, storage and file
 * names, command names, and JSON or message field keys. Every field is a static final primitive or
 * String literal, so each one is a compile-time constant. The compiler copies these values into
 * any class that uses them. After changing a value here, those classes must be rebuilt, or they
 * keep the old value.
 */
package com.tormetia.appregistration.constant;

public class Constants {

    /**
     * As a compile-time constant, this lets the compiler keep or drop the code it guards in
     * callers. Flipping it therefore takes effect only once those callers are recompiled.
     */
    public final static boolean LOGGING = true;

    public final static String GCMREG_ID = "YOUR_GCM_SENDER_ID";
    public final static String GCMREGID = "gcmregid";

	/**
	 * The request codes 0 to 3 are kept distinct so that a result handler can tell which request a
	 * returned result answers.
	 */
	public static final int PASSWORD_REQUEST_CODE = 0;

	public static final int SELECTION_REQUEST_CODE = 1;

	public static final int REBOOT_REQUEST_CODE = 2;

	public static final int ADMIN_REQUEST_CODE = 3;

	/**
	 * Extra keys are matched by their exact string, so the side that sends a value and the side
	 * that reads it must use the same constant.
	 */
	public static final String EXTRA_MODE = "kiosk_mode";

	public static final String EXTRA_PASSWORD = "password";

	public static final String EXTRA_ROW = "row";

	public static final String EXTRA_SECTION = "section";

	public static final String EXTRA_SELECTION = "selection";

    public static final String  DEFAULT_PASSWORD = "";

    public static final String INVITATION_CODE = "invitation_code";


	// storage strings
    public static final String DETAILS_ID = "details";
    public static final String AUTH_ID = "auth";
    public static final String ADD_DEVICE_ID = "addDevice";
    public static final String POST_STATUS = "postStatus";

    public static final String STORAGE_PATH = "/MokiMDM/";

    public static final String KIOSK_MODE = "Kiosk Mode";
	public static final String VALUE_NONE = "None";

    public final static String ID_FILE = "id";
    public final static String DEVICE_FILE = "mdmDevice";

    public final static String MDM_FILE = "mdm";

    /**
     * This is computed as 30 * 60 * 1000 = 1,800,000 in int arithmetic, which stays well within
     * int range before it widens to long.
     */
    public final static long THIRTY_MINUTES_MILLIS = 30 * 60 * 1000;

    //actions
    public final static String ACTION_WIPE = "wipe";
    /**
     * Each command name is a distinct string, so string equality never confuses one command with
     * another.
     */
    public final static String ACTION_LOCK = "lock";
    public final static String ACTION_RESET_PASSWORD = "resetpass";
    public final static String ACTION_WAKE = "wake";
    public final static String ACTION_PUSH = "push_notification";
    public final static String ACTION_RESTART = "restart";
    public final static String ACTION_REMOVE_PROFILE = "removeprofile";
    public final static String ACTION_UPDATE = "update";
    public final static String ACTION_SIDELOAD = "installapp";
    public final static String ACTION_REMOVE_APP = "remove_app";
	public final static String ACTION_QUERY_INFO_EXT = "query_ext";
	public final static String ACTION_QUERY_INFO = "query";
    public final static String ACTION_QUERY_APP_LIST = "query_app_list";
    public final static String ACTION_QUERY_MANAGED_APP_LIST = "query_managed_app_list";
	public final static String ACTION_CALL_IDLE = "callidle";
	public final static String ACTION_REFRESH = "refresh";
	public final static String STATUS_IDLE = "idle";

	public final static String ACTION_TAKE_SCREENSHOT = "push_screenshot";

    /**
     * ID is upper case while the other keys here are lower case, and string keys compare
     * case-sensitively.
     */
    public final static String ID = "ID";
    public final static String TITLE = "title";
    public final static String PLATFORM = "platform";
    public final static String OSVERSION = "osversion";
    public final static String SERIALNUMBER = "serialnumber";
    public final static String PHONENUMBER = "phonenumber";
    public final static String MODEL = "model";
    public final static String UUID = "uuid";


    public static final String MOKI_MANAGE_ACTION = "com.tormetia.manage.MokiManangeAction";
    public static final String IS_CREATED = "isCreated";
    public static final String ACTION = "action";
    public static final String CUUID = "CommandUUID";
    public static final String PAYLOAD = "payload";
    public static final String TOKEN = "token";
    public static final String NOTIFICATION = "notification";
    public static final String ACK = "acknowledged";
    public static final String DEVICE_DATA = "devicedata";
    public static final String DEVICE_UDID = "UDID";

    public static final String STATUS = "Status";

    public static final String TENANT = "tenant";
    public static final String TENANT_ID = "tenantid";
    public static final String MESSAGE_TYPE = "messageType";
    public static final String TOKEN_UPDATE = "TokenUpdate";
    public static final String LINK = "link";

    public static final String PACKAGE_NAME = "packagename";
    /**
     * FILE_PATH holds the same string as DEVICE_DATA, so the two keys cannot be told apart by
     * their value.
     */
    public static final String FILE_PATH = "devicedata";

    public static final String APP_EXT = ".apk";
    /**
     * The trailing newline is part of the value, so it is a complete line rather than a bare word.
     */
    public static final String EXIT = "exit\n";
    public static final String FILE_NAME = "fileName";
    /**
     * The trailing underscore is part of the value.
     */
    public static final String MASM_PREFIX = "mmasm_";

    public static final String IS_AEM = "isAEM";

    public static final String ERROR = "Error";
}
