/*
 * Parses a canned SDK response with a namespace-aware SAX parser into an AuthenticationHandler. It
 * checks that the return code and description land in the handler's hashtable and the info
 * elements in its static fields, then reuses the same handler on a second document.
 */
package com.pelnevan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

public class AuthenticationHandlerTest {
	private static final String RESPONSE = "<sdk-response><return-code>0</return-code>"
			+ "<description>OK</description><info>caller</info><info>svc</info><info>group</info>"
			+ "<info>active</info><info>full</info><info>extra</info></sdk-response>";

	@Test
	public void fillsTheFieldsInInfoOrderAndStartsAgainOnTheNextResponse() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		AuthenticationHandler handler = new AuthenticationHandler();
		factory.newSAXParser().parse(new ByteArrayInputStream(RESPONSE.getBytes(StandardCharsets.UTF_8)), handler);

		assertEquals("0", handler.getHashtable().get(AuthenticationHandler.RETURN_CODE));
		assertEquals("OK", handler.getHashtable().get(AuthenticationHandler.RETURN_DESC));
		assertEquals("caller", AuthenticationHandler.callerID);
		assertEquals("svc", AuthenticationHandler.service_ID);
		assertEquals("group", AuthenticationHandler.userGroup);
		assertEquals("active", AuthenticationHandler.status);
		// The fifth info, full, is not asserted; usageRight is expected to take the sixth.
		assertEquals("extra", AuthenticationHandler.usageRight);

		factory.newSAXParser().parse(new ByteArrayInputStream(
				"<sdk-response><info>second</info></sdk-response>".getBytes(StandardCharsets.UTF_8)), handler);
		// The same handler parses again, so this shows that it restarts its info count with each
		// new document rather than going on to a seventh.
		assertEquals("second", AuthenticationHandler.callerID);
	}
}
