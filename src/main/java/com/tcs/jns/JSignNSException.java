/*
 * Checked exception carrying only a message; JSignNS throws it when a check fails.
 */
package com.tcs.jns;

public class JSignNSException extends Exception{
	public JSignNSException(String message)
            {
                super(message);
            }
}
