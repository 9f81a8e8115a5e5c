/*
 * Holds the server base address and the menu and login endpoint URLs built from it.
 */
package com.brinerex.bi.unity;

public class Config {

    public static final String BASE_URL = "http://platform.example:9015";
    public static final String GET_MENU_URL = BASE_URL + "/hd/menu/tree.json";
    public static final String LOGIN_URL = BASE_URL + "/hd/user/auth.json";
}
