/*
 * Accepts only readable, non-directory files of at most 2 MiB whose lowercased name ends with one
 * extension, given directly or picked from a type index.
 */
package com.lorvevik.license;

import java.io.File;
import java.io.FilenameFilter;

class  ProductFilter implements FilenameFilter{
	
	String m_strExt="";
	
	ProductFilter (String extension) {
	
		m_strExt=extension;
	
	}
	
	ProductFilter (int nType) {
		switch(nType)
		{
		case 0:
			m_strExt=".s2";
			break;
		case 1:
			m_strExt=".p2";
			break;
		case 2:
			m_strExt=".b2";
			break;
		case 3:
			m_strExt=".m2";
			break;
		case 4:
			m_strExt=".v2";
			break;
		case 5:
			m_strExt=".k2";
			break;
		// Type 6 and any unlisted value keep the field's initial extension.
		case 6 :
		default:
			break;
		}
	
	}
  	public boolean accept(File dir, String filename) {
    		File sel = new File(dir, filename);
    		if (!sel.canRead() || sel.isDirectory()) {
    		    return false;
		    }
		long nLen=sel.length();
		// Limit is 1024*1024*2 = 2,097,152 bytes.
		if(nLen>1024*1024*2)
			return false;
		return filename.toLowerCase().endsWith(m_strExt);
  	}
}
