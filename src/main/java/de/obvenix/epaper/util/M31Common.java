/*
 * Holds one shared integer constant used as a content type code.
 */
package de.obvenix.epaper.util;

public class M31Common {
	public static final int CONTENT_TYPE_CONTENT = 200;
}
