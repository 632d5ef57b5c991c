/*
 * Holds one certificate's nickname, serial number, issuer, subject and expiry as public strings,
 * with no behavior.
 */
package com.tcs.jns;

public class CertDetails {

	public String nickName;
	public String serialNo;
	public String issuerDN;
	public String subjectDN;
	public String expiryDate;
}
