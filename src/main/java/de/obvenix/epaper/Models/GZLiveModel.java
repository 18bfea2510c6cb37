/*
 * Holds one feed item made of thirteen string fields and a tag list, built either empty or from a
 * JSON object. The JSON constructor starts from the empty defaults of the no-argument constructor.
 * It then overwrites fields in a fixed order until a key is missing. The JSONException is caught
 * and ignored, so a missing key never fails construction and the object keeps whatever was read up
 * to that point.
 */
package de.obvenix.epaper.Models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GZLiveModel {

    public String title;
    public String category;
    public String description;
    public String img;
    public String link;
    public String pubdate;
    public String video;
    public String authorName;
    public String authorImage;
    public String moreAvail;
    public String typeImage;
    public String imgsize;
    public String guid;
    public ArrayList<String> tags;

    /**
     * Every string starts empty and tags starts as an empty list, so fields left unread by the
     * JSON constructor are never null.
     */
    public GZLiveModel(){
        this.title = "";
        this.category = "";
        this.description = "";
        this.img = "";
        this.link = "";
        this.pubdate = "";
        this.video = "";
        this.authorName = "";
        this.authorImage = "";
        this.moreAvail = "";
        this.typeImage = "";
        this.imgsize = "";
        this.guid = "";
        this.tags = new ArrayList<>();
    }

    /**
     * getString throws on the first missing key. Every field from that key on keeps its empty
     * default.
     */
    public GZLiveModel(JSONObject object){
        this();
        try {
            this.title = object.getString("title");
            this.category = object.getString("category");
            this.description = object.getString("description");
            this.img = object.getString("img");
            this.link = object.getString("link");
            this.pubdate = object.getString("pubdate");
            this.video = object.getString("video");
            this.authorName = object.getString("authorName");
            this.authorImage = object.getString("authorImage");
            this.moreAvail = object.getString("moreAvail");
            this.typeImage = object.getString("typeImage");
            this.imgsize = object.getString("imgsize");
            this.guid = object.getString("guid");

            // tags is read last, so it is filled only when all thirteen string keys are present.
            // If tags is missing, the empty list from this() remains. The new list replaces the
            // default before filling, so an element that fails mid-loop leaves only the tags read
            // before it.
            JSONArray array = object.getJSONArray("tags");
            this.tags = new ArrayList<>();
            for (int c = 0; c < array.length(); c++) {
                this.tags.add(array.getString(c));
            }
        } catch (JSONException e) {
        }

    }
}
