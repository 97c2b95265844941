package com.dalsabex.utilities;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

/*
MD5Checksums are used to compute a small fixed size datum from a larger block of data
such that it is very unlikely that two different data blocks give the same datum
*/


public class MD5Checksum {

  public static String getMD5Checksum(String filename, String s) {
	return getMD5Checksum(null, filename, s);
  }

  public static String getMD5Checksum(ArrayList<String> fileList, String s) {
	return getMD5Checksum(null, fileList, s);
  }
  
  public static String getMD5Checksum(ClassLoader loader, String filename, String s) {
	ArrayList<String> fileList = new ArrayList<String>();
	fileList.add(filename);
	return getMD5Checksum(loader, fileList, s);
  }
  
  /**
   * The digest covers the UTF-8 bytes of s, then each file in list order. Changing s or the file
   * order changes the result. With a loader the names are resources, otherwise file paths. Any
   * failure returns the error text instead of a hash.
   */
  public static String getMD5Checksum(ClassLoader loader, ArrayList<String> fileList, String s) {
      String result = "";
      
		try {
			MessageDigest complete = MessageDigest.getInstance("MD5");
			byte[] bs = s.getBytes("UTF-8");
			complete.update(bs, 0, bs.length);
	  
			//add in files
			for (int i = 0; i < fileList.size(); i++) {
				
				//process filename
				InputStream fis;
				if (loader != null) {
					fis =  loader.getResourceAsStream(fileList.get(i)); 
				}
				else {
					fis = new FileInputStream(fileList.get(i));
				}																							
			
				byte[] buffer = new byte[1024];
												   
				int numRead;
				do {
					  numRead = fis.read(buffer);
					  if (numRead > 0) {
						  complete.update(buffer, 0, numRead);
					  }
				  } while (numRead != -1);
	  
				fis.close();
			}
	
			byte[] b = complete.digest();
			

			for (int i=0; i < b.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) keeps the last two with a
				// leading zero: 0x0a becomes "10a", then "0a".
				result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
			}
			
			
		}
		catch (Exception e){
			result = "Error opening input file";
		} 
	  return result;
  }
  
}
