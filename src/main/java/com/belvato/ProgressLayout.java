package com.belvato;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holds the lesson view's download progress bar and its texts.
 */
public class ProgressLayout extends RelativeLayout {

	/**
	 * The layout inflater calls this two-argument constructor for a view declared in XML.
	 */
	public ProgressLayout(Context context, AttributeSet attribs) {
		super(context, attribs);
	}
}
