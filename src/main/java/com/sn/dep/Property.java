/*
 * Keeps one lazily loaded Properties set; only the first getPropertys call reads its filepath, and
 * later calls return that instance.
 */
package com.sn.dep;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Property{
	private static Properties config = null;
	private static Property load;
	Property(String filepath){
		loadFile(filepath);	
	}
	private void loadFile(String filepath) {
		try {
			// An unreadable file leaves this set empty, so getProperty returns null.
			config = new Properties();
			try (InputStream init = new FileInputStream(filepath)) {
				config.load(init);
			}
		}catch(IOException e) {
			e.printStackTrace();
		}
	}
	public static Property getPropertys(String filepath){
		if (load == null) {
			load = new Property(filepath);
		}
		return load;
	}
	public String getProperty(String key) {
        return config.getProperty(key);
    }
}
