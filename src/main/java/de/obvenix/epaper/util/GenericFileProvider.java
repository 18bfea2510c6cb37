/*
 * Subclasses androidx FileProvider without adding or overriding any behaviour.
 */
package de.obvenix.epaper.util;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
