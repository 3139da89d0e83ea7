/*
 * Holds the strings the network code joins into server requests: a base address, relative page
 * names, media sub-paths and String.format masks. Relative values are appended to BASE_URL, and
 * sub-paths end in "/" so a filename can follow directly.
 */
package com.dorvifen.network;

public interface NetworkConsts {
    String APP_VERSION_DATE = "01-05-2010";
    /**
     * Base Url
     */
    String BASE_URL = "http://comics-publisher.example/Vimanika/";
    String BANNERS_PLIST_GENERATOR_URL = "fplistgenerator.html";
    /**
     * Same value as NetworkService.COMICES_GENERATOR_URL, the page that returns the comics list.
     */
    String COMIXES_PLIST_GENERATOR_URL = "plistgenerator_1_5.html";

    /**
     * Joined in order with values between them: user 5, book 7, rating 3 gives
     * "addrating.html?sec=addratingphone&user_id=5&book_id=7&rating=3".
     */
    String SET_RATING_USER_ID_PREFIX = "addrating.html?sec=addratingphone&user_id=";
    String SET_RATING_BOOK_ID_PREFIX = "&book_id=";
    String SET_RATING_NEW_RATING_PREFIX = "&rating=";
    String BUY_PAPER_BOOK_USER_ID_PREFIX = "buybookrequest.html?user_id=";
    String BUY_PAPER_BOOK_BOOK_ID_PREFIX = "&book_id=";
    /**
     * Images selects the numbered sub-paths by index 1 to 4.
     */
    String ADDITIONAL4_THUMBNAIL_IMAGE_URL = "media/book/additional4/thumb/";
    String ADDITIONAL_LARGE4_IMAGE_URL = "media/book/additional4/enlarge/";
    String ADDITIONAL3_THUMBNAIL_IMAGE_URL = "media/book/additional3/thumb/";
    String ADDITIONAL_LARGE3_IMAGE_URL = "media/book/additional3/enlarge/";
    String ADDITIONAL2_THUMBNAIL_IMAGE_URL = "media/book/additional2/thumb/";
    String BANNER_IMAGE_URL = "media/feature/featured/";
    String ADDITIONAL1_THUMBNAIL_IMAGE_URL = "media/book/additional1/thumb/";
    String COMIX_9_MAIN_THUMBNAIL_IMAGE_URL = "media/book/thumb/";
    String ADVERTISE_2_IMAGE_URL = "media/book/advertise2/";
    String ADVERTISE_1_IMAGE_URL = "media/book/advertise1/";
    String MAIN_LARGE_IMAGE_URL = "media/book/enlarge/";
    String ADDITIONAL_LARGE2_IMAGE_URL = "media/book/additional2/enlarge/";
    String ADDITIONAL_LARGE1_IMAGE_URL = "media/book/additional1/enlarge/";


    /**
     * Get version url
     */
    String GET_VERSION_URL = "changelogplist.html";
    /**
     * Month, day and four-digit year separated by dashes; NetworkService formats the last download
     * time with it in GMT.
     */
    String VERSION_DATE_FORMAT = "MM-dd-yyyy";

    /**
     * Remote file URLs
     */
    String ZIP_FILE_URL_PART_1 = "downloadmanager/";
    String ZIP_FILE_URL_PART_2 = "/cms/downloaddefaultfile.html";

    /**
     * Paper book request
     */
    String BUY_PRINT_COPY_MASK = "http://comics-publisher.example/Vimanika/buybookrequest.html?user_id=%d&book_id=%d";
    String COMIX_FAILED_TO_BUY_PAPERBOOK = "Email not sent";

    /**
     * Login Url; the form of LOGIN_MASK is sent as the body of a POST to BASE_URL + LOGIN_USER_URL,
     * so that the password stays out of the address
     */
    String LOGIN_USER_URL = "login.html";
    /**
     * String.format inserts both values unencoded, so any URL encoding must happen before
     * formatting.
     */
    String LOGIN_MASK = "user_name=%s&password=%s";

    /**
     * Registration Url; the form of REGISTRATION_MASK is sent as the body of a POST to
     * BASE_URL + REGISTER_USER_URL
     */
    String REGISTER_USER_URL = "userregistration.html";
    /**
     * Eight %s slots in order: login name, password, email, gender, date of birth, country,
     * newsletter flag and submit value.
     */
    String REGISTRATION_MASK = "login_name=%s&login_password=%s&email=%s&gender=%s&dateofbirth=%s&country=%s&newssubscribe=%s&adb_submit=%s";

    /**
     * Add Rating URL
     */
    String ADD_RATING_MASK = "http://comics-publisher.example/Vimanika/addrating.html?sec=addratingphone&user_id=%d&book_id=%d&rating=%d";
    String SET_RATING_SUCCEEDED_RESPONSE = "rating updated\n";

    /**
     * Restore Password Url
     */
    String RESTORE_PASSWORD_URL_PART_1 = "forgetpassword?username=";
    String FORGOT_MASK = "http://comics-publisher.example/Vimanika/forgetpassword.html?username=%s&sec=fromiphone";
    String RESTORE_PASSWORD_URL_PART_2 = "&sec=fromiphone";
    String COMIX_PASSWORD_RESTORE_SUCCEEDED = "An Email sent to your email address with new password";

    /**
     * Local Server
     */

    String LOCAL_SERVER = "http://10.0.2.2/";

    /**
     * Local URLs
     */

    interface Local {
        String COMIXES_PLIST_GENERATOR_URL = NetworkConsts.LOCAL_SERVER + "plistgenerator.html.txt";
    }
}
