/*
 * Parses one page element from a JSON object and collects its nested child elements. An element
 * carries position and size values (mmXBeg, mmYBeg, mmWidth, mmHeight), a page number, weight,
 * image size and article texts. The constructor reads the element's own keys, then hands the
 * childelements array to getChildElements. That method builds each child with the same
 * constructor, re-reads its keys, and files it by articleID into the article or media list. It
 * then recurses into the child's own children. compareTo orders elements by page number
 * descending, then by weight ascending.
 */
package de.obvenix.epaper.Models;

import android.util.Log;

import de.obvenix.epaper.util.AppConfig;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageElementModel implements Comparable<PageElementModel>{
    public Integer pe_id;
    public String elementimage;
    public Double mmHeight;
    public Double mmWidth;
    public Double mmYBeg;
    public Double mmXBeg;
    public Double weight;
    public Integer pagenr;
    public Boolean isAD;
    public String adTYPE;
    public Integer issueid;

    /**
     * Neither constructor sets istfavorit, so it stays null until a caller marks it.
     */
    public Boolean istfavorit; // Markierung ob das Element ein Favort ist

    public String artitlelargeteaser; // für die Scrollansicht
    public String opttext; // Werbetext OptionalText
    public Double elementimagesizeHeight;
    public Double elementimagesizeWidth;

    public Integer articleID; // Artikelnummer
    public String articletitle;
    public String articlesubtitle;
    public String artitleteaser; // kleiner Teaser
    public String articletext; // formatierter Text mit HTML (DE)
    public String rawtext; // Unformatierter Artikeltext ohne HTML
    public String editionpart; // Ausgabe ohne Datum
    public String section; // Bereioch
    public String editor; // Redakteursname
    public String pubdate; // Veröffntlicungsdatum

    /**
     * Both lists start empty and receive every descendant through recursion: articleID above zero
     * goes to childElementsArtikel, anything else to childElementsMedia.
     */
    public LinkedList<PageElementModel> childElementsMedia = new LinkedList<>();
    public LinkedList<PageElementModel> childElementsArtikel = new LinkedList<>();

    /**
     * Each element creates its own AppConfig, which supplies CompleteDomainPath for rewriting
     * image paths.
     */
    private AppConfig config = new AppConfig();

    public PageElementModel() {

    }

    /**
     * Required keys are read with get methods in order. The first missing key throws a
     * JSONException that is caught and printed, which leaves the later fields null and skips the
     * children. pubdate and issueid come from the arguments rather than the JSON.
     */
    public PageElementModel(JSONObject elementObject, String pubdateissue, Integer idIssue) {
        try {
            this.elementimage = elementObject.getString("elementimage");
                // Every occurrence of the fixed path prefix is replaced by
                // config.CompleteDomainPath; paths without the prefix pass through unchanged.
                if (this.elementimage != null) {
                    this.elementimage = this.elementimage.replace("/srv/www/epaper.publisher.example/htdocs/dialog", config.CompleteDomainPath );
                }
            this.pe_id = elementObject.getInt("id");
            this.mmHeight = elementObject.getDouble("mmHeight");
            this.mmWidth = elementObject.getDouble("mmWidth");
            this.mmYBeg = elementObject.getDouble("mmYBeg");
            this.mmXBeg = elementObject.getDouble("mmXBeg");
            this.weight = elementObject.getDouble("weight");
            this.pagenr = elementObject.getInt("onPageNo");

            // isAD, adTYPE and weight are read only here; getChildElements does not re-read them
            // for children, so a child keeps the values its constructor got.
            this.isAD = elementObject.getBoolean("isAD");
            this.opttext = elementObject.optString("opttext");
            this.adTYPE = elementObject.getString("adTYPE");
            this.issueid = idIssue;

            String elementimagesize = elementObject.getString("elementimagesize");
            // articlelargeteaser is optional. When it is absent, only a debug log is written and
            // artitlelargeteaser stays null.
            if (elementObject.has("articlelargeteaser")){
                this.artitlelargeteaser = elementObject.getString("articlelargeteaser");
            } else {
                Log.d("Parser", "kein largeteaser");
            }
            // elementimagesize is read as width x height: "300x200" gives width 300.0 and height
            // 200.0. Any other number of parts, such as "300", sets both to 0.0. A part that is
            // not a number throws NumberFormatException, which the JSONException handler does not
            // catch.
            String[] split = elementimagesize.split("x");
            if (split.length == 2) {

                this.elementimagesizeHeight = Double.parseDouble(split[1]);
                this.elementimagesizeWidth = Double.parseDouble(split[0]);
            } else {
                this.elementimagesizeWidth = 0.0;
                this.elementimagesizeHeight = 0.0;
            }

            this.articleID = elementObject.getInt("articleID");

            this.articletitle = elementObject.getString("articletitle");
            // Paragraph tags are flattened: each closing tag becomes a space and opening tags are
            // removed, so "<p>A</p><p>B</p>" becomes "A B ".
            this.articletitle = this.articletitle.replace("</p>", " ");
            this.articletitle = this.articletitle.replace("<p>", "");

            this.articlesubtitle = elementObject.getString("articlesubtitle");
            this.articlesubtitle = this.articlesubtitle.replace("</p>", " ");
            this.articlesubtitle = this.articlesubtitle.replace("<p>", "");

            this.artitleteaser = elementObject.getString("articleteaser");
            this.articletext = elementObject.getString("articletext");
            this.rawtext = elementObject.getString("rawtext");
            this.editionpart = elementObject.getString("editionpart");
            this.section = elementObject.getString("section");
            this.editor = elementObject.getString("editor");
            // pubdate is the issue date passed in by the caller, not a key of the element.
            this.pubdate = pubdateissue;


            // childelements is required and is read last, after pubdate and issueid are set, so
            // that getChildElements can pass both on to each child.
            JSONArray array = elementObject.getJSONArray("childelements");
            getChildElements(array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts by page number descending, then by weight ascending within a page. Example: compared
     * with an element on page 5, one on page 2 returns 1 and sorts after it. On the same page,
     * weight 1.0 against 3.0 returns -1 and sorts first. Both elements need pagenr and weight set,
     * because unboxing null throws a NullPointerException.
     */
    @Override
    public int compareTo(PageElementModel element) {
        double otherWeight = element.weight;
        int otherPageNr = element.pagenr;

        if (this.pagenr == otherPageNr) {
            if (this.weight > otherWeight) {
                return 1;
            } else if (this.weight < otherWeight) {
                return -1;
            } else {
                return 0;
            }
        } else if (this.pagenr < otherPageNr) {
            return 1;
        } else if (this.pagenr > otherPageNr) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Adds each entry of the array, and recursively each of its descendants, to this element's two
     * child lists, so the lists hold the whole subtree flattened. Each child inherits this
     * element's pubdate and issueid.
     */
    private void getChildElements(JSONArray childElements) {
        // A missing key ends the reading of that child only; its siblings are still read.
        for (int c = 0; c < childElements.length(); c++) {
            try {
                JSONObject elementObject = childElements.getJSONObject(c);
                // The constructor has already parsed the child, including its own children into
                // its own lists. The keys are then read again below with the same rewriting, and a
                // missing one throws and keeps the child out of the lists. weight, isAD and adTYPE
                // are not re-read, so a child missing only those is still added.
                PageElementModel model = new PageElementModel(elementObject,this.pubdate, this.issueid);
                model.elementimage = elementObject.getString("elementimage");
                if (model.elementimage != null) {
                    model.elementimage = model.elementimage.replace("/srv/www/epaper.publisher.example/htdocs/dialog", config.CompleteDomainPath );
                }
                model.pe_id = elementObject.getInt("id");
                model.mmHeight = elementObject.getDouble("mmHeight");
                model.mmWidth = elementObject.getDouble("mmWidth");
                model.mmYBeg = elementObject.getDouble("mmYBeg");
                model.mmXBeg = elementObject.getDouble("mmXBeg");
                model.articleID = elementObject.getInt("articleID");
                model.pagenr = elementObject.getInt("onPageNo");
                model.opttext = elementObject.optString("opttext");

                String imagesize = elementObject.getString("elementimagesize");
                String[] split = imagesize.split("x");

                if (split.length == 2) {

                    model.elementimagesizeWidth = Double.parseDouble(split[0]);
                    model.elementimagesizeHeight = Double.parseDouble(split[1]);
                } else {
                    model.elementimagesizeWidth = 0.0;
                    model.elementimagesizeHeight = 0.0;
                }
                model.articletitle = elementObject.getString("articletitle");
                model.articletitle = model.articletitle.replace("</p>", " ");
                model.articletitle = model.articletitle.replace("<p>", "");
                model.articlesubtitle = elementObject.getString("articlesubtitle");
                model.articlesubtitle = model.articlesubtitle.replace("</p>", " ");
                model.articlesubtitle = model.articlesubtitle.replace("<p>", "");

                model.artitleteaser = elementObject.getString("articleteaser");
                if (elementObject.has("articlelargeteaser")){
                    model.artitlelargeteaser = elementObject.getString("articlelargeteaser");
                } else {
                    Log.d("Parser", "kein largeteaser");
                }
                model.articletext = elementObject.getString("articletext");
                model.rawtext = elementObject.getString("rawtext");

                model.editionpart = elementObject.getString("editionpart");
                model.section = elementObject.getString("section");
                model.editor = elementObject.getString("editor");

                // A child with articleID above zero is filed as an article; zero or negative goes
                // to media.
                if (model.articleID > 0) {
                    childElementsArtikel.add(model);
                } else {
                    childElementsMedia.add(model);
                }
                // The recursion adds grandchildren to this element's lists too, while the child's
                // constructor has already placed them in the child's own lists. The array is read
                // only after the child is added, so a child without childelements is kept but its
                // subtree is skipped.
                JSONArray childArray = elementObject.getJSONArray("childelements");
                getChildElements(childArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
