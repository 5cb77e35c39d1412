package com.belvato;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    /* Run this once to generate ormlite_config.txt for your raw resource
     * folder */
	public static void main(String[] args) throws Exception {
	    // Run as a desktop program, not in the app; it writes the table config that DatabaseHelper
	    // loads from R.raw.ormlite_config.
	    DatabaseConfigUtil.writeConfigFile("ormlite_config.txt");
	}
}
