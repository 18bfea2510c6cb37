/*
 * A plain holder of five public strings: guid, name, description, href and img.
 */
package de.obvenix.epaper.Models;

public class VideoModel {
    public String guid;
    public String name;
    public String description;
    public String href;
    public String img;
}
