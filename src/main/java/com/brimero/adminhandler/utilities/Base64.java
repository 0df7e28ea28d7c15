/*
 * Converts between text or bytes and Base64 strings through DatatypeConverter, using UTF-8 for the
 * text forms.
 */
package com.brimero.adminhandler.utilities;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.DatatypeConverter;

public class Base64 {

	public static String encode(String s) throws UnsupportedEncodingException {
		byte[] d = s.getBytes("UTF-8");
		return DatatypeConverter.printBase64Binary(d);
	}

	public static String encode(byte[] d) throws UnsupportedEncodingException {
		return DatatypeConverter.printBase64Binary(d);
	}

	/**
	 * Turns the Base64 input into bytes first, then reads those bytes back as UTF-8 text.
	 */
	public static String decode(String s) throws UnsupportedEncodingException {
		byte[] b = DatatypeConverter.parseBase64Binary(s);
		return new String(b, "UTF-8");
	}

	public static byte[] decodeToByte(String s) throws UnsupportedEncodingException {
		return DatatypeConverter.parseBase64Binary(s);
	}

}
