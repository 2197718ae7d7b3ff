/*
 * Byte codes that tag each request so one WebServicesListener can tell its responses apart, plus
 * the request-type flags. Interface fields are implicitly public static final, so the entries
 * without public behave the same as the rest.
 */
package com.dormemex.privatecoach.net;

public interface RequestCommand {
	public byte LOGIN = 0;

	public byte REGISTER = 1;

	public byte GET_CHECK_CODE = 2;

	public byte GET_SPACES = 3;

	public byte AUTHENTICATION = 4;

	public byte TODAYORDER = 5;

	public byte ALLORDER = 6;

	public byte PERSONINFO = 7;

	public byte GETCARTYPE = 8;

	public byte ORDERINFO = 9;

	public byte COACHONLINE = 10;

	byte COACHOFFLINE = 11;

	public byte GETORDER = 12;

	public byte STARTSTUDY = 13;

	public byte UPLOADIMGURL = 14;

	public byte ENDSTUDY = 15;

	/**
	 * The value 16 is not assigned to any command here.
	 */
	byte RESET_PASSWORD = 17;

	byte MYACCOUNTINFO = 18;

	public byte ADDNEWCARD = 19;

	public byte TIXIAN = 20;

	public byte GETBANKNAME = 21;

	public byte GETBINDCARDINFO = 22;

	/**
	 * These two values match WebServicesThread's GET and POST, which are 0 and 1.
	 */
	public int typeGet = 0;
	public int typePost = 1;
}
