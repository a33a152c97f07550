package com.dortevan.upa.framework.aaa;

/**
 * Login request body of the AAA REST service; Gson writes the field names as they are.
 */
class AAAUser {
    private final String userName;
    private final String password;
    private final boolean takeESOControl;

    /**
     * @param userName the user to log in
     * @param password the user's password
     * @param takeESOControl whether the new session takes over the user's existing session
     */
    AAAUser(String userName, String password, boolean takeESOControl) {
        this.userName = userName;
        this.password = password;
        this.takeESOControl = takeESOControl;
    }
}
