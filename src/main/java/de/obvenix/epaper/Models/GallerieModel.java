/*
 * Holds one gallery entry of five strings, either all empty or read from a JSON object.
 */
package de.obvenix.epaper.Models;

import org.json.JSONObject;

public class GallerieModel {
    public String guid;
    public String name;
    public String description;
    public String href;
    public String img;

    public GallerieModel(){
        this.guid = "";
        this.name = "";
        this.description = "";
        this.href = "";
        this.img = "";
    }
    /**
     * Each optString call returns an empty string for a missing key, so this constructor cannot
     * fail on absent fields and needs no try block.
     */
    public GallerieModel(JSONObject object){
        this.guid = object.optString("guid");
        this.name = object.optString("name");
        this.description = object.optString("description");
        this.href = object.optString("href");
        this.img = object.optString("img");
    }
}
