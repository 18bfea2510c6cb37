/*
 * Describes one issue with its page, section and page-number lists, built either with fixed
 * defaults or from a JSON object. The two constructors differ. The JSON one does not call this(),
 * so any field it fails to reach stays null or zero instead of taking the no-argument defaults.
 * Two helpers derive display text, one from pubdate and one from name.
 */
package de.obvenix.epaper.Models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IssuesModel {

    /**
     * Neither constructor assigns sort, so it stays null until a caller sets it.
     */
    public Integer sort;
    public int id;
    public String pubdate;
    public int height;
    public String name;
    public int width;
    public LinkedList<IssuePagesModel> pages; // Pages Informationen
    public LinkedList<SectionModel> sections; // Sections Informationen

    // Addidional Property
    public Boolean isAD; // ist eine Anzeigenausgabe
    public String imagepath; // Pfad für die Anzeigenausgabe
    public Boolean pdfsload; // Jpgs geladen
    public Boolean elementsload; // elements geladen
    public String beilagen; // Beilagen der Ausgabe

    public LinkedList<PageNoSectionsModel> elementsPageNo;
    public int isBeilage;
    public String valid;
    public Boolean paywall;

    /**
     * Ausgabetyp, Standard 1
     */
    public int issueType;

    /**
     * Constructor
     */
    public IssuesModel() {
        // Gives empty lists and false flags; beilagen and valid stay null, isBeilage zero and sort
        // null.
        id = 0;
        pubdate = "";
        height = 0;
        name = "";
        width = 0;
        pages = new LinkedList<>();
        sections = new LinkedList<>();
        isAD = false;
        imagepath = "";
        pdfsload = false;
        elementsload = false;
        elementsPageNo = new LinkedList<>();
        paywall = false;
        issueType = 1;
    }

    /**
     * JSON Constructor
     * @param obj = JSON Object
     */
    public IssuesModel(JSONObject obj) {
        // The required keys pubdate, id, height, name and width are read first. If one is missing,
        // every field after it stays unset; the lists are empty.
        this.pages = new LinkedList<>();
        this.sections = new LinkedList<>();
        this.elementsPageNo = new LinkedList<>();
        try {
            this.pubdate = obj.getString("pubdate");
            this.id = obj.getInt("id");
            this.height = obj.getInt("height");
            this.name = obj.getString("name");
            this.width = obj.getInt("width");
            // From here on, optional keys use opt methods, which do not throw, so only the five
            // required keys above can abort parsing.
            this.isAD = obj.optBoolean("isAD", false);
            this.imagepath = obj.optString("adimage");
            this.pdfsload = false;
            this.elementsload = false;
            this.valid = obj.optString("valid");
            // A missing isBeilage key gives -1, unlike the zero left by the no-argument
            // constructor.
            this.isBeilage = obj.optInt("isBeilage", -1);
            this.beilagen = obj.optString("beilagen");
            this.issueType = obj.optInt("issueType", 1);
            // paywall has three states: null when the key is absent, otherwise true or false as
            // optBoolean reads the value.
            if (obj.has("paywall")) {
               this.paywall = obj.optBoolean("paywall");
            } else {
                this.paywall = null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formatier das Archivausgabedatum
     * @return Datum im Format dd.MM.yyyy oder ""
     */
    public String getDEFormattedPubDate() {
        // Parses pubdate as yyyy-MM-dd HH:mm:ss and reformats it as dd.MM.yyyy, dropping the time.
        // A null pubdate, or one that fails to parse (for example a date without its time part),
        // returns an empty string. A new formatter pair is created on each call.
        if (this.pubdate != null) {
            SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
            SimpleDateFormat outputFormator = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

            try {
                return outputFormator.format(formate.parse(this.pubdate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns the text after the first part and its following dash and space, cut at the first
     * underscore. Example: for "Blatt - Stadt_Extra", split[0] is "Blatt ", so "Blatt - " is
     * removed, leaving "Stadt_Extra", and "Stadt" is returned. For "A-B_C" there is no "A- ",
     * nothing is removed, and "A-B" is returned. A null name gives an empty string.
     */
    public String getRawIssueName(){
        if (this.name != null) {
            // String.split drops trailing empty strings, so a name made only of dashes yields an
            // empty array and the method returns "".
            String[] split = this.name.split("-");
            if (split.length > 0){
                // replace removes every occurrence of the prefix, not only the first.
                String tmpstring = this.name.replace(split[0]+"- ", "");
                split = tmpstring.split("_");
                if (split.length > 0) {
                  return  split[0];
                }
            }

        }
        return "";
    }
}
