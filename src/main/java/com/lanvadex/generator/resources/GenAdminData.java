/*
 * Supplies the English text of the Generator admin messages as a ListResourceBundle. Each row of
 * the static contents table pairs a lookup key with one of the message constants. getContents
 * hands that table to the ResourceBundle machinery, which answers ResourceBundle.getString(key)
 * calls. Keys must match exactly, so callers need the table's spelling: "noGenerator" is in camel
 * case but "multiloginerror" is all lower case.
 */
package com.lanvadex.generator.resources;

import java.util.ListResourceBundle;

public final class GenAdminData extends ListResourceBundle {
	
	private static final String kUnableToShutDown = "Could not end Generator jobs";
	private static final String kNoGenerator = "Could not find FlashGenerator servlet";
	
	private static final String kNoProptable = "Admin: Unable to load propery table";
	private static final String kNoWriteProps = "Admin: Could not write property table";
	
	private static final String kAdminError = "Error:";
	private static final String kLoginVerifyError = "Could not verify login!";
	/**
	 * The \r inside this and the next message splits each into two lines wherever a carriage
	 * return is shown as a line break.
	 */
	private static final String kMultiLoginError = "The Admin Servlet is not available:\rSomeone else is currently logged in.";
	private static final String kTimedoutError = "The Admin Servlet has timed out.\rYou will need to log back in.";
	private static final String kBadPasswordError = "Passwords do not match! Login was not changed.";
	private static final String kBadUsernameError = "Invalid username! Login was not changed.";
	
	private static final String kChangesUnsuccessful = "Changes were NOT applied!";
	private static final String kChangesSuccessful = "Changes were successfully applied.";
	private static final String kFlushSuccessful = "Caches successfully flushed.";
	private static final String kLogSuccessful = "Cache hits successfully logged.";
	
	/**
	 * Returns the shared static table itself; ListResourceBundle reads it to build its key lookup.
	 */
	public Object[][] getContents() {
		return contents;
	}
	
	static final Object[][] contents = {
	
		{"unableToShutDown", kUnableToShutDown },
		{"noGenerator", kNoGenerator },
		
		{"noProptable", kNoProptable },
		{"noWriteProps", kNoWriteProps },
		
		{"adminerror", kAdminError },
		{"verifyloginerror", kLoginVerifyError },
		{"multiloginerror", kMultiLoginError },
		{"timedouterror", kTimedoutError },
		{"badpassworderror", kBadPasswordError },
		{"badusernameerror", kBadUsernameError },
		
		{"changesunsuccessful", kChangesUnsuccessful },
		{"changessuccessful", kChangesSuccessful },
		{"flushsuccessful", kFlushSuccessful },
		{"logsuccessful", kLogSuccessful },
	};

}
