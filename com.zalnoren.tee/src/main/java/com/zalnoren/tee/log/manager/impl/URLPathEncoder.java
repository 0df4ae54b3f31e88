/*
 * Percent-encodes a path one character at a time. Characters in the allowed set, including '/',
 * are copied as they are. Every other character is written through a UTF-8 writer, and each
 * resulting byte is emitted as %XX with upper-case hex.
 */
package com.zalnoren.tee.log.manager.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.BitSet;

/**
 * A class responsible for encoding local paths 
 * into well-formed URLs. All unsave characters except <code>/</code>
 * are encoded (the UTF-8 implementation is used) and <code>/</code>
 * is left unchanged.
 */
public final class URLPathEncoder {

	/**
	 * Filled with '0'-'9' then 'A'-'F', so index n gives the hex digit for n.
	 */
	private static final char[] HEX_CHARS = new char[16];
	
	private static final BitSet LEGAL_CHARS;
	
	static {
		int p = 0;
		for(char c = '0'; c <= '9'; c++) {
			HEX_CHARS[p++] = c;
		}
		for(char c = 'A'; c <= 'F'; c++) {
			HEX_CHARS[p++] = c;
		}
		
		// init the legal chars
		LEGAL_CHARS = new BitSet(256);
		for (int i = 'a'; i <= 'z'; i++) {
			LEGAL_CHARS.set(i);
		}
		for (int i = 'A'; i <= 'Z'; i++) {
			LEGAL_CHARS.set(i);
		}
		for (int i = '0'; i <= '9'; i++) {
			LEGAL_CHARS.set(i);
		}
		LEGAL_CHARS.set('$');
		LEGAL_CHARS.set('-');
		LEGAL_CHARS.set('_');
		LEGAL_CHARS.set('.');
		LEGAL_CHARS.set('+');
		LEGAL_CHARS.set('!');
		LEGAL_CHARS.set('*');
		LEGAL_CHARS.set('\'');
		LEGAL_CHARS.set('(');
		LEGAL_CHARS.set(')');
		LEGAL_CHARS.set(',');
		LEGAL_CHARS.set('/');
		LEGAL_CHARS.set(':');
		LEGAL_CHARS.set('@');
		LEGAL_CHARS.set('&');
		LEGAL_CHARS.set('=');
	}
	
    private URLPathEncoder() {}
    
	public static String encodePath(String path) {
    	
		StringBuffer encodedPath = new StringBuffer(path.length());
		ByteArrayOutputStream buf = new ByteArrayOutputStream(10);
		
		OutputStreamWriter writer;
		try {
			writer = new OutputStreamWriter(buf, "UTF8");
		} catch (Exception e) {
			// UTF-8 is always supported
			// in theory we should never get here.
			writer = new OutputStreamWriter(buf);
		}

		writeLoop : for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			
			// BitSet.get returns false past the set bits, so characters above 255 are always
			// encoded; a space becomes "%20".
			if (LEGAL_CHARS.get(c)) {
			    encodedPath.append(c);
			} else {
				try {
					writer.write(c);
					// Flushing moves the bytes for this character into buf; resetting buf
					// afterwards keeps them from mixing with the next character.
					writer.flush();
				} catch(IOException e) {
					// A character the writer cannot encode is dropped from the output.
					buf.reset();
					continue writeLoop;
				}
				
				byte[] bytes = buf.toByteArray();
				encodedPath.append(encodeBytes(bytes));
				buf.reset();
			}
		}

		return encodedPath.toString();
	}

	private static String encodeBytes(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 3);

		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			sb.append('%');
			// Masking before shifting avoids sign extension of negative bytes. For example, é
			// gives bytes 0xC3 0xA9, and 0xC3 splits into high 12 and low 3, "%C3".
			int low = b & 0x0f;
			int high = (b & 0xf0) >> 4;
			sb.append(HEX_CHARS[high]);
			sb.append(HEX_CHARS[low]);
		}
		
		return sb.toString();
	}
	
}
