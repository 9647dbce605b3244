/*
 * Parses a server status string into a success flag and a list of error codes, and maps each code
 * to an English description through a table of pairs. A reply starting with "OK" or "Ok", or an
 * empty or null reply, counts as success; most "NO ..." replies count as failure. The text after
 * the first two characters is split on commas to form the error list.
 */
package com.belmelia.comunidade.connect;

import java.util.ArrayList;
import java.util.List;

public class ReturnInfo
{
	private String 		original;
	private boolean 	unsent;
	private boolean 	ok;
	private List<String> errors;

	/**
	 * The original field keeps the raw text, which can be null, because only the local parameter
	 * is replaced by "". For example, "NO INVALIDUSER,NOPWD" gives ok false and errors
	 * [INVALIDUSER, NOPWD]. "OK" gives ok true and errors [""], and null gives ok true with no
	 * errors.
	 */
	public ReturnInfo (String original, String source)
	{
		this.original = original;
		// This is checked before null is replaced, so a null reply is never marked as unsent.
		unsent = original != null && original.startsWith("NO SERVERNOTFOUND");
		if (original == null)
			original = "";
		if (original.startsWith("OK") || original.startsWith("Ok") || original.length() == 0)
			ok = true;
		else
			ok=false;
		// These two codes are treated as success, but the error list is still filled, e.g.
		// ["ERRNOCONFIG"].
		if (original.startsWith("NO ERRNOCONFIG"))
			ok = true;

		if (original.startsWith("NO DEVICENOTVALID"))
			ok = true;

		errors = new ArrayList<String>();
		if (original.length() > 0)
		{
			// The first two characters are dropped whatever they are, and then one optional space,
			// so "NO X,Y" becomes "X,Y".
			original = original.substring(2);
			if ( ((original.length() > 0) &&  (original.charAt(0) == ' ')) )
				original = original.substring(1);
			String [] errArray = original.split(",");
			for (String s : errArray)
				errors.add(s);
		}
	}

	/**
	 * Codes and descriptions alternate: each even index holds a code and the next index holds its
	 * text. The lookup relies on this pairing and on the array having an even length.
	 */
	private static String msgs [] =
	{
			"NOSERVICE", "The Service ID is Not Defined",
			"NONAME", "The Name is Not Defined",
			"NAMETOLARGEMAX255", "Name has a max size of 255 chars",
			"NOUSER", "No user Supplied",
			"NOPWD", "No Password Supplied",
			"SUBSCRIPTIONEXISTS", "Subscription Already Done",
			"ADDRESSTOLARGEMAX2000", "Notification Address To Large, max 2000 bytes",
			"INVALIDUSER", "User not defined or invalid password",
			"NOINVALIDSTARTATT", "Invalid StartDate",
			"SERVICENOTEXISTS", "Service not Defined",
			"SERVICECANCELED", "Service Canceled",
			"SERVICESUSPENDED", "Service Supended",
			"NONOTIFICATIONID", "Unsupplied Notifiction Id",
			"NOTIFICATIONNOTEXISTS", "Undefined Notification Id",
			"NOTOWNDATA", "Notification doesn't belong to user",
			"NOTIFICATIONALREADYCLEARED", "Notification Already Cleared",
			"NOTIFICATIONNOTPENDING", "Notification not Pending",
			"DATAALREADYDELIVERED", "Data Already Delivered",
			"NOTYPE", "No Data Type Supplied",
			"TYPEONLYXML", "Only XML Supported",
			"NOPLATFORM", "Platafform no supplied",
			"PLATFORMTOLARGEMAX20", "Platforma Max Length is 20 chars",
			"USERTOLARGEMAX20", "User max length is 20 chars",
			"NOXMLPARS", "No parameters supplied",
			"SERVICEEXISTS", "Service Already Exists",
			"NOTITLE", "No title supplied",
			"TITLETOLARGEMAX255", "Title too large, max is 255 bytes",
			"NOXMLDATA", "No XML Data supplied",
			"NOSERVICEEXISTS", "Service not defined",
			"DATAALREADYSENT", "Data Already Sent",
			"NOSTATUS", "No status supplied",
			"NOVALIDSTATUS", "No valid state supplied",
			"NOSUBSCRIPTIONEXISTS", "Subscription not defined",
			"SUBSCRIPTIOCANCELED", "Subscription Canceled",
			"SUBSCRIPTIOALREADYACTIVE", "Subscription Already Active",
			"SUBSCRIPTIOALREADYINACTIVE", "Subscription Already Inactive",
			"SERVICEALREADYACTIVE", "Service already Active",
			"SERVICEALREADYINACTIVE", "Service Already Inactive",
			"INVALIDPARSFILE", "Invalid Definition, Error parsing XML"
	};


	/**
	 * Errors are listed only when not ok; a successful reply shows just the flag and the raw text.
	 */
	public String toString(String tag)
	{
		String str = "Return From " + tag + "\r\n";
		str += "\tok? = " + isOk() + "\r\n";
		if (!isOk())
		{
			str += "\tErrors:" + "\r\n";
			for (String err : getErrors())
				str += "\t\t" + err + "-" + getErrorDescription(err) + "\r\n";
		}

		str += "Original=" + getOriginal() + "\r\n";
		return str;
	}
	public void showMe(String tag)
	{
		System.out.println(this.toString(tag));
	}
	/**
	 * Scans the even entries in order. An empty or null code gives "", and an unknown code gives
	 * "Error Not Specified".
	 */
	public String getErrorDescription(String errval)
	{
		if ((errval == null) || (errval.length() == 0))
			return "";
		for (int i = 0 ; i < msgs.length ; i += 2)
		{
			if (errval.equals(msgs[i]))
				return msgs[i+1];
		}
		return "Error Not Specified";
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public List<String> getErrors() {
		return errors;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	public boolean isUnsent() {
		return unsent;
	}

	public void setUnsent(boolean unsent) {
		this.unsent = unsent;
	}
}
