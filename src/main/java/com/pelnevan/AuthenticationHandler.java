/*
 * Reads values out of an XML response as each element closes and stores them in the table from
 * getHashtable and in public static fields. The return code, the description and every info
 * element go into that table. The first five info elements also fill callerID, service_ID,
 * userGroup, status and usageRight, in that order. An sdk-response element sets the position back
 * to one for the next response.
 */
package com.pelnevan;

import java.util.Hashtable;

public class AuthenticationHandler extends ExtDefaultHandler
{
	public static final String RETURN_CODE = "return-code";
	public static final String RETURN_DESC = "description";
	public static final String RETURN_STATUS = "info";
    public static final String SDK_RESPONSE = "sdk-response";
    
    public static String callerID = "-1";
    public static String service_ID = "-1";
    public static String userGroup = "-1";
    public static String status = "-1";
    public static String usageRight = "-1";
    
    
    int info_counter = 1;
    
	public void endElement(String uri, String localName, String qname)
    {   

    	Hashtable<String,Object> tbl = getHashtable();
    	
    	if (tbl != null)
    	{
			if (localName.equals(RETURN_CODE)){
				tbl.put(localName, getContent());
			}
	    	else if (localName.equals(RETURN_DESC)){
	    		tbl.put(localName, getContent());
	    	}
	    	else if (localName.equals(RETURN_STATUS)){
	    		
	    		tbl.put(localName, getContent());
	    		// Position among info elements: the first sets callerID, the second service_ID,
	    		// and so on. Case 5 does not advance the counter, so a sixth or later info element
	    		// before the reset overwrites usageRight. The table keeps only the latest info
	    		// under its single key.
	    		switch (info_counter) {
	    		case 1:
	    			callerID = getContent();
	    			info_counter++;
	    			break;
	    		case 2:
	    			service_ID = getContent();
	    			info_counter++;
	    			break;
	    		case 3:
	    			userGroup = getContent();
	    			info_counter++;
	    			break;
	    		case 4:
	    			status = getContent();
	    			info_counter++;
	    			break;
	    		case 5:
	    			usageRight = getContent();
	    			break;
	    		}
			}
	    	else if (localName.equals(SDK_RESPONSE)){
	    		info_counter = 1; // reset counter
	    	}

    	}
    }

}
