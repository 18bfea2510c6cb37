/*
 * Holds one gallery item, either with zero and empty defaults or filled from a JSON object.
 */
package de.obvenix.epaper.Models;

import org.json.JSONObject;

public class GallerieItemModel {

    public Integer id;
    public String title;
    public String url;
    public String author;

    public GallerieItemModel(){
        this.id = 0;
        this.title = "";
        this.url = "";
        this.author = "";
    }
    /**
     * optInt and optString do not throw on missing keys; they give 0 and empty strings, so this
     * constructor needs no defaults or exception handling.
     */
    public GallerieItemModel(JSONObject object){
        this.id = object.optInt("id");
        this.title = object.optString("title");
        this.url = object.optString("url");
        this.author = object.optString("author");
    }

}
