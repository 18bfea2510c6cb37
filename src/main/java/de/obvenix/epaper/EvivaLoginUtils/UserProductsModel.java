/*
 * One product from the login reply: its name, its id attribute and the owning user's custid.
 */
package de.obvenix.epaper.EvivaLoginUtils;

public class UserProductsModel {
    public String productname = "";
    public String fk_custid = "";
    public String productid = "";
}
