/*
 * Reads a model and version trailer from the end of a file, and offers small helpers to copy a
 * file, write a string as UTF-8 and read a text file back. The constructor stores the name and
 * runs readInfo at once, so the public fields describe the file as it was then, until readInfo is
 * called again. The helpers swallow every exception, so callers see only a false result, an empty
 * string or a partly written copy.
 */
package com.pelnevan;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

public class FileUtility {
	public boolean is_valid = false;
	public boolean has_info = false;
	public String fileName = null;
	
	public int model = -999999;
	public int major = -999999;
	public int minor = -999999;
	
	public FileUtility(String fn) {
		fileName = fn;
		readInfo();
	}

	// Reads the little-endian info trailer (offset, model, major, minor) at the end of the file
	public void readInfo() {
		int offset = 0;
		is_valid = false;
		has_info = false;
		model = -999999;
		major = -999999;
		minor = -999999;
		File fp = new File(fileName);
		if(fp.exists())
		{
			// is_valid only means the file exists. A read error clears has_info and leaves the
			// fields as read so far.
			is_valid = true;
			has_info = true;
			int len = (int)fp.length();
			
			DataInputStream fin = null;
			try {
				fin = new DataInputStream(new FileInputStream(fp));
				
				// readInt is big-endian, so reverseBytes turns it into the little-endian value,
				// and the bitwise complement then gives the offset.
				fin.skipBytes(len-4);
				offset = fin.readInt();
				offset = ~(Integer.reverseBytes(offset));
				
				fin.close();
				
				// The offset must be positive and leave room before the last 4 bytes. For example,
				// a 100-byte file needs an offset below 96.
				if(offset <= 0 || len <= offset+4)
					has_info = false;

				if(len <= offset+4)
				{
					has_info = false;
				}

				if(has_info)
				{
					fin = new DataInputStream(new FileInputStream(fp));
					
					// The block starts offset bytes from the end. For a 100-byte file with offset
					// 20, bytes 80 to 83 repeat the offset, then model, major and minor fill bytes
					// 84 to 95, before the 4-byte trailer.
					fin.skipBytes(len-offset);
	
					int tmp = fin.readInt();

					tmp = Integer.reverseBytes(tmp);
					// The uncomplemented copy must match the complemented one at the end, so a
					// file that merely ends in arbitrary bytes is not taken as having info.
					if(tmp != offset)
						has_info = false;
					if(has_info)
					{
						model = fin.readInt();
						model = Integer.reverseBytes(model);
						
						major = fin.readInt();
						major = Integer.reverseBytes(major);
						
						minor = fin.readInt();
						minor = Integer.reverseBytes(minor);
					}
					fin.close();
					
				}
			}catch(Exception e) {
				// A file too short for its trailer has no info.
				has_info = false;
				try {
					if (fin != null)
						fin.close();
				} catch (Exception ex) {
				}
			}
		}
	}
	
	public void print() {
	}
	
	public static void copy(String dst, String src) {
		File f_src = new File(src);
		File f_dst = new File(dst);
		try (FileInputStream fin = new FileInputStream(f_src);
				FileOutputStream fout = new FileOutputStream(f_dst)) {
			// Copies in 1 KB chunks and truncates any existing destination. A failure midway
			// leaves whatever was already written.
			byte[] bytes = new byte[1024];
			for(int c = fin.read(bytes); c != -1; c = fin.read(bytes)) {
				fout.write(bytes, 0, c);
			}
		} 
		catch (Exception e) {
		}
	}
	
	public static boolean WriteDataToFile(String strData, String strFileFullName)
	{
		boolean bResult = false;
		File cFile = new File(strFileFullName); 

		// The old file is removed first, so the result holds only strData. It returns true only if
		// the create, write and flush all finish without an exception.
		if(cFile.exists())
			cFile.delete();

		 try 
		 {
			cFile.createNewFile();
		 
			try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(strFileFullName), "UTF-8")) {
				writer.write(strData);
				writer.flush();
			}
			
			bResult = true;
		 }
		 catch (Exception e) 
		 {
		 }
		return bResult;
	}
	
	
	public static String ReadDataFromFile(String strFileFullName)
	{
		File cFile = new File(strFileFullName); 
		String strResult = "";
		if(cFile.exists())
		{	
			{
				try
				{
				
		
					if (strFileFullName.length() > 0 )
					{
						FileReader cFileReader  = new FileReader(strFileFullName);    //建立FileReader物件，並傳入來源檔案名稱
						BufferedReader cBufferedReader = new BufferedReader(cFileReader);//建立BufferedReader物件
						StringBuffer cStringBuffer = new StringBuffer("");    //建立StringBuffer物件，儲存從檔案取得的內容
						String strBufferline;
				      
						int nLineCount = 1;
						while ( (strBufferline = cBufferedReader.readLine()) != null)
						{
					         // Lines are joined with CRLF and no line break is added at the end.
					         // For example, "a\nb\n" reads back as "a\r\nb". A missing or empty
					         // file gives "".
					         if (nLineCount > 1 )
					        	 cStringBuffer.append("\r\n" + strBufferline);
					         else
					        	 cStringBuffer.append(strBufferline); 
					         nLineCount +=1;
						}
						cBufferedReader.close();
					              
						strResult = cStringBuffer.toString();  //將cStringBuffer內容存到字串變數strResult
					}
				}
				catch (Exception e) 
				{
				}
			}
		}
		return strResult;
	}

}
