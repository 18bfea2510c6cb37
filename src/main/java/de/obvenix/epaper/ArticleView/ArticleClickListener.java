/*
 * Abstract callback for item taps, given the tapped view and its position.
 */
package de.obvenix.epaper.ArticleView;

import android.view.View;

public abstract class ArticleClickListener {

    public abstract void onItemClick(View view, int position);
}
