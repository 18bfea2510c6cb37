/*
 * Mutable holder of a type, name and channel, defaulting to 0, "" and 0.
 */
package de.obvenix.epaper;

public class StartpageConfigObject {
    public int type = 0;
    public String name = "";
    public int channel = 0;

    public StartpageConfigObject(){

    }
}
