/*
 * Holds one logged-in user's data as public fields, filled by EvivaLoginHelper.parseLoginData;
 * strings default to empty and accesslevel to 0.
 */
package de.obvenix.epaper.EvivaLoginUtils;

import java.util.LinkedList;

public class UserModel {

    public String salutation = "";
    public String givenname = "";
    public String surname = "";
    public String custid = "";
    public String subscriptionnumber = "";
    public String login = "";
    public String email = "";
    public String passwort = "";
    public String session = "";
    public Integer accesslevel = 0;
    /**
     * Stays null until parseLoginData sets it.
     */
    public LinkedList<UserProductsModel> userProducts;
}
