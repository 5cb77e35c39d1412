package com.belvato;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The lesson view's video preview image.
 */
public class CustomImageView extends ImageView {

	/**
	 * The layout inflater calls this two-argument constructor for a view declared in XML.
	 */
	public CustomImageView(Context context, AttributeSet attribs) {
		super(context, attribs);
	}
}
