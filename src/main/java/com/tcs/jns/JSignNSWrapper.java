package com.tcs.jns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/**
 * Each instance holds one data buffer, one signature under inspection and one signing certificate
 * selection. Calls on a single instance therefore depend on one another in order: initialize, then
 * set the certificate, then updateData, then sign; or updateSignature, then the query and verify
 * methods.
 */
public class JSignNSWrapper
{
	private byte[] binData;
	private int binDatalen;
	private String b64Signature;
	private String issuer;
	private String serialNumber;
	private String docName;
	private String comments;
	private int isDetached;
	private String passwordDB;
	private int status;
	private boolean dbInit;
	private int crlchecklevel;
	static 
	{
				// Runs once, when the class is first initialized. If the npsign library cannot be
				// found on the library path, an UnsatisfiedLinkError is thrown before any instance
				// exists.
				System.loadLibrary( "npsign" );			
	}
	
	/** Constructor : All internally set member variables are initialized here
             *
             */
	public JSignNSWrapper()
	{
		// dbInit stays false until initialize succeeds. Most methods that reach the certificate
		// database throw until then.
		dbInit  = false;
		binData  = null;
		b64Signature = null;
		issuer = null;
		serialNumber = null;
		docName = null; 
		comments = null;
		isDetached = 0 ;
		passwordDB = null;     
		status = 0 ;
		crlchecklevel = 0;
	}

	/** This method will call the native method to translate the error code to a textual representation
             *@param errornum The error code for which the textual description needs to be obtained
             *@return The text representation of the error code passed as parameter
             */
	private native String GetErrorMessage( int errornum );
	
	/** Gets the text representation of the error code saved from the last native method call that set the error
             *@return The text representation of the error code
             */
	private String getErrorMessage()
	{
		return GetErrorMessage( status );
	}
	
	/** Initializes the certificate databases in the specified directory with default password
             *@param NSdbPath The directory path where certificate databases are stored 
             *@return If the certificate databases are successfully initialized or an exception is thrown
             *@exception JSignNSException Any errors from demistifying libraries
             */
	private native int NSSetCertDir( String NSdbPath );
	
	public boolean initialize( String NSdbPath ) throws JSignNSException
	{
		// Initialization happens once per instance. After success, later calls return true without
		// looking at NSdbPath, even if it is null.
		if( false == dbInit )
		{
			if( ( null == NSdbPath ) )
                        {
                                throw new JSignNSException( "DB Path is NULL" );
                        }
                        if( ( NSdbPath.length() <= 0 ) )
                        {
                                throw new JSignNSException( "DB Path length is zero" );
                        }
			
			int flag = NSSetCertDir( NSdbPath );
			// The native layer returns 1 on success. Any other value throws, so this method
			// returns true or throws.
			if( 1 == flag )
			{
				dbInit = true;
			}
			else
			{
				throw new JSignNSException( GetErrorMessage( 0 ) );			
			}
			return( 1 == flag );
		}
	
		return true;
	}
	
	/** This method should be called if we need a detached signature. Default value being attached signature.
             *@param isDetached Set to true for detached signature and false for attached signature
             *@return Always true
             */
	public boolean setDetached( boolean isDetached )
	{
		if( isDetached )
		{
			this.isDetached = 1 ;
		}
		else
		{
			this.isDetached = 0 ;
		}
	
		return true;
	}
	
	public boolean setDetached( int isDetached )
	{
		// Only the value 1 selects a detached signature. Any other number, including 2 or -1,
		// selects an attached one.
		if( isDetached == 1 )
		{
			this.isDetached = 1 ;
		}
		else
		{
			this.isDetached = 0 ;
		}
		
		return true;
	}
	
	/** This method should be called to set the level of revocation check during certificate validation
             *@param crlCheckLevel The revocation check level passed on to the certificate verification
             *@return Always true
             */
	public boolean setRevocationCheckLevel( int crlCheckLevel )
	{
		// The level is stored without checks and is used only by verifySignerCertificate.
		crlchecklevel = crlCheckLevel;
		return true;
	}
	
	/** This method should be called to set the default comments that we need to add to signatures
             *@param comments The value of the comments field
             *@return If set successfully or an exception is thrown
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	public boolean setComments( String comments ) throws JSignNSException
	{
		if( comments == null )
		{
			throw new JSignNSException( "comments is null\n:" );
		}
		if( comments.length() <= 0 )
		{
			throw new JSignNSException( "comments length is zero\n:" );
		}
		this.comments = comments;
		return true;
	}
	
	/** This method should called to set the document name to be added to signature
             *@param docName Name of the document whole signature is being generated
             *@return If set successfully or an exception is thrown
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	public boolean setDocumentName( String docName ) throws JSignNSException
	{
		if( docName == null )
		{
			throw new JSignNSException( "docName is null but you are trying to set docName\n" );
		}
		if( docName.length() <= 0 )
		{
			throw new JSignNSException( "docName  Length is zero\n" );
		}
		this.docName = docName;
		return true;
	}
	
	/** This method will be called before the sign() or coSign() methods are called with which should be updated with binary data
             *@param data The binary data with which the signature should be generated
             *@return If set successfully or an exception is thrown
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	public boolean updateData( byte[] data )  throws JSignNSException
	{
		if( data == null )
		{
			throw new JSignNSException(  "data is null\n" );
        	}
		int len = data.length;
		if( len==0 )
		{
			throw new JSignNSException(  "data legnth is zero\n" );
		}
		// The caller's bytes are copied, so changing the caller's array afterwards does not change
		// what is signed.
		binData = new byte[len];
		for (int counter = 0 ; counter < data.length ; counter++ )
		{
			binData[counter] = data[counter] ;
		}
     		binDatalen = data.length;
		return true;
	}
	
	/** This method will set the signing certificate to be used for signing the message
             *@param issuerDN Issuer distinguished name of the certificate to be used
             *@param serialNo Serial number of the certificate to be used
             *@return If parameters are set successfully, then true or else an exception is thrown
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	private native int NSSetSigningCertificateParam( String issuerDN, String serialNo, String password, int statusCode );
	
	public boolean setSigningCertificateParam( String issuerDN, String serialNo )  throws JSignNSException
	{
		if( issuerDN == null )
		{
			throw new JSignNSException(  "issuerDN is null" );
		}
		if( serialNo == null )
		{
			throw new JSignNSException(  "serialNo is null" );
		}
		if( serialNo.length() <= 0 )
		{
			throw new JSignNSException(  "serialNo length is zero" );
		}
		if( issuerDN.length() <= 0 )
		{
			throw new JSignNSException(  "issuerDN length is zero" );
		}
		if( dbInit==false )
		{
			throw new JSignNSException(  "  Certificate Database is not initialized " );
		}
		// passwordDB may still be null here if setDBPassword was never called. It is passed
		// through unchanged.
		int flag = NSSetSigningCertificateParam( issuerDN, serialNo, passwordDB, status );
		// issuer and serialNumber are stored only after the native layer accepts them. Until then
		// sign and coSign reject the call because both fields are still null.
		if( 1 == flag )
		{
			issuer = issuerDN;
			serialNumber = serialNo;
		}
		else
		{
			throw new JSignNSException( GetErrorMessage( status ) );
		}
		return( 1 == flag );
	}
	
	/** This method will generate the signature and sign the message
             *
             *@return The base-64 encoded signature to be used for verification
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	private native String NSSign( String issuerDN, String serialNo, byte[] data, int dataLength, int detached, String comments, String docName, String password, int statusCode );
	
	public String sign()  throws JSignNSException
	{
		String b64sign = null;
	
		if( binData == null )
		{	
			throw new JSignNSException(  "Data not yet updated. " );
		}
		if( binDatalen <= 0 )
		{	
			throw new JSignNSException(  "Data not yet updated." );
		}
		if( issuer == null )
		{	
			throw new JSignNSException(  "issuerDN is null" );
		}
		if( issuer.length() <= 0 )
		{
			throw new JSignNSException(  "issuerDN length is zero" );
		}
		if( serialNumber == null )
		{
			throw new JSignNSException(  "serialNo is null" );
		}
		if( serialNumber.length() <= 0 )
		{
			throw new JSignNSException(  "serialNo length is zero" );
		}
		if( dbInit==false )
		{
			throw new JSignNSException(  "  Certificate Database is not initialized " );
		}
	
		// comments and docName may still be null if their setters were never called. They are
		// passed to the native signer as they are.
		b64sign = NSSign( issuer, serialNumber, binData, binDatalen, isDetached, comments, docName, passwordDB, status );
		if( ( null == b64sign ) || ( b64sign.length() <= 0 ) )
		{

			// The buffer is cleared before throwing, so even a failed detached attempt leaves no
			// data behind.
			if( isDetached == 1 )
			{
				binData = null;
				binDatalen = 0;
			}
			throw new JSignNSException( GetErrorMessage( status ) );
		}
	
		// A detached signature does not carry the data, so the buffer is cleared after each
		// detached sign, on success and on failure alike. updateData or updateDataFile must be
		// called again before the next detached sign or coSign.
		if( isDetached == 1 )
		{
			binData = null;
			binDatalen = 0;
		}
		return b64sign;
	}
	
	/** 
             *This method will generate the cosignature for the message and add it to the updated signature
             *@return The base-64 encoded signature that includes the previous signature and the new cosignature
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	private native String NSCoSign( String issuerDN, String serialNo, String signature, byte[] data, int dataLength, int detached, String comments, String docName, String password, int statusCode );
	
	public String coSign()  throws JSignNSException
	{
		String coSignature = null;
		// Co-signing adds to the signature set by updateSignature, so that method must succeed
		// first.
		if( ( null == b64Signature ) || b64Signature.length() <= 0 )
		{
			throw new JSignNSException(  "Signature not updated or invalid signature updated." );
		}
		if( issuer == null )
		{	
			throw new JSignNSException(  "issuerDN is null" );
		}
		if( issuer.length() <= 0 )
		{
			throw new JSignNSException(  "issuerDN length is zero" );
		}
		if( serialNumber == null )
		{
			throw new JSignNSException(  "serialNo is null" );
		}
		if( serialNumber.length() <= 0 )
		{
			throw new JSignNSException(  "serialNo length is zero" );
		}
		if( dbInit==false )
		{
			throw new JSignNSException(  "  Certificate Database is not initialized " );
		}
		// Only a detached signature needs data supplied here. An attached signature already holds
		// its content, so binData may be null then.
		if( isDetached == 1 )
		{	
			if( binData == null )
			{
				throw new JSignNSException(  "Data is not updated." );
			}
		}
	
		coSignature = NSCoSign( issuer, serialNumber, b64Signature, binData, binDatalen, isDetached, comments, docName, passwordDB, status );					
		if( ( coSignature == null ) || ( coSignature.length() <= 0 ) )
		{
			if( isDetached == 1 )
			{
				binData = null;
				binDatalen = 0;
			}
			throw new JSignNSException( GetErrorMessage( status ) );
		}
		else
		{
			// As in sign, detached data is used for one call only. It is dropped here and on the
			// failure path above.
			if( isDetached == 1 )
			{
				binData = null;
				binDatalen = 0;
			}
			return coSignature;
		}
	}
	
	/** This method will be called before any of the other signature related methods or signature related properties are called
             *@param b64sign The base-64 encoded signature to be updated
             *@return If the signature was updated succesfully or an exception is thrown
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	private native int NSUpdateSignature( String signature );
	
	public boolean updateSignature( String b64sign )  throws JSignNSException
	{
		if( b64sign == null )
		{
			throw new JSignNSException(  "signature is null" );
		}
		if( b64sign.length() <= 0 )
		{
			throw new JSignNSException(  "signature is null" );
		}
		if( dbInit==false )
		{
			throw new JSignNSException(  "  Certificate Database is not initialized " );
		}
		
		int retVal = NSUpdateSignature( b64sign );
		
		// The native call returns non-zero when it accepts the signature. b64Signature is replaced
		// only then, so a rejected update keeps the previous signature for later calls.
		if( retVal != 0 )
			b64Signature = b64sign;
		else
		{
			throw new JSignNSException( GetErrorMessage( status ) );
		}
		return( retVal != 0 );
	}
	
	/** This method will return the no of signers whose signature is included in this message. 
             *@return The count
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	private native int NSGetSignerCount( String signature, int statusCode );
	
	public int getSignerCount()  throws JSignNSException
	{
		if( ( null == b64Signature ) || b64Signature.length() <= 0 )
		{
			throw new JSignNSException(  "Signature not updated or invalid signature updated." );
		}
		if( dbInit==false )
		{
			throw new JSignNSException(  "  Certificate Database is not initialized " );
		}
		int i = NSGetSignerCount( b64Signature, status );	
		// A count of zero or less is treated as a native failure.
		if( i <= 0 )
		{	
			throw new JSignNSException( GetErrorMessage( status ) );
		}
		return i;
	}

	/** This method will set the password to be used to read from the certificate database
             *@param password The password to the certificate database
             */
	public void setDBPassword( String password )
	{
		// Null is accepted. The value is sent as is to every native call that takes a password.
		passwordDB = password;
	}
	
	/** This method will verify the signature
             *@param index The zero-based index of the signer whose signature we are interested in
             *@return Returns true if the signature is valid, else an exception is thrown
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	private native int NSVerifySignature( int signerIndex, byte[] data, int dataLength, String signature, String password, int statusCode );
	
	public boolean verifySignature( int index ) throws JSignNSException 

	{
		if( b64Signature == null || b64Signature.length() <= 0 )
		{
			throw new JSignNSException(  "Signature not updated or invalid signature updated." );
		}
		if( index < 0 )
		{
			throw new JSignNSException(  "Invalid Signer Index " );
		}
	
		// The public index is zero-based but the native layer takes a one-based signer number, so
		// index 0 is sent as 1 and index 2 as 3. Every per-signer method here applies the same +
		// 1.
		int flag = NSVerifySignature( index + 1, binData, binDatalen, b64Signature, passwordDB, status );
		if( 0 == flag )
		{
			throw new JSignNSException( GetErrorMessage( status ) );
		}
		return true;
	}
	
	/** This method returns the time at which a particular message is signed by a particular signer
             *@param index The zero-based index of the signer whose signature we are interested in
             *@return The signing time
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	private native String NSGetSignedTime( int signerIndex, String signature, int statusCode );

	public Date getSignedTime( int index ) throws JSignNSException
	{
		if( b64Signature == null || b64Signature.length() <= 0 )
		{
			throw new JSignNSException(  "Signature not updated or invalid signature updated." );
		}
		if( index < 0 )
		{
			throw new JSignNSException(  "Invalid Signer Index " );	
		}
		String signtime = NSGetSignedTime( index + 1, b64Signature, status );
		if( null == signtime )
		{
			throw new JSignNSException( GetErrorMessage( status ) );
		}
		else if( signtime.length() <= 0 )
		{
			throw new JSignNSException( GetErrorMessage( status ) );		
		}
	
		// Date(String) parses with Date.parse. A native time string in a format it does not accept
		// throws IllegalArgumentException, not JSignNSException.
		return new Date( signtime );
	}
	
	/** This method will return the comments added by a particular signer
             *@param index The zero-based index of the signer whose signature we are interested in
             *@return Comments added by the signer. 
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	private native String NSGetSignerComments( int signerIndex, String signature, int statusCode );
	
	public String getSignerComments( int index ) throws JSignNSException 
	{
		if( b64Signature==null || b64Signature.length() <= 0 )
			throw new JSignNSException(  "Signature not updated or invalid signature updated." );
		if( index < 0 )
			throw new JSignNSException(  " Invalid Signer Index " );
	
		String str=NSGetSignerComments( index + 1, b64Signature, status );
		// A null result is reported as the signer having added no comments. An empty result throws
		// with only the native error text.
		if( null == str )
			throw new JSignNSException(  "No comments added by the signer " + GetErrorMessage( status ) );
		else if( 0 >= str.length() )
			throw new JSignNSException(  GetErrorMessage( status ) );	
	
		return str;
	}
	
	/** This method will return the name of the document for which the signature was created, if that information was added to the signature
             *@return The document name added to the signature if any
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	private native String NSGetSignedDocumentName( String signature, int statusCode );

	public String getSignedDocumentName() throws JSignNSException
	{
		if( ( b64Signature == null ) || ( b64Signature.length() <= 0 ) )
		{
			throw new JSignNSException(  "Signature not updated or invalid signature updated." );
        	}
	
		String str = NSGetSignedDocumentName( b64Signature, status );
	
	
		if( null == str )
		{	
			throw new JSignNSException(  "Document name is not set while siging the message    " + GetErrorMessage( status ) );
        	}
		else if( str.length() <= 0 )
		{
			throw new JSignNSException(  GetErrorMessage( status ) );	
	        }
	
		return str;
	}
	
	/** This method will return the signers certificate from the signature with given index
             *@param index The zero-based index of the signer whose signature we are interested in
             *@return Certificate added to the signature
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	private native String NSGetSignerCertificate( int signerIndex, String signature, int statusCode );
	
	public String getSignerCertificate( int index ) throws JSignNSException
	{
		if( ( b64Signature == null ) || ( b64Signature.length() <= 0 ) )
		{
			throw new JSignNSException(  "Signature not updated or invalid signature updated." );
		}
		if( index < 0 )
		{
			throw new JSignNSException(  "Invalid Signer Index " );
		}
	
		String str=NSGetSignerCertificate( index + 1, b64Signature, status );
	
		if( str == null )
			throw new JSignNSException( GetErrorMessage( status ) );
		else if( str.length() <= 0 )    
			throw new JSignNSException( GetErrorMessage( status ) );
	
		return str;
	}
	
	/** This method will verify the certificate added in the signature
             *@param index The zero-based index of the signer whose signature we are interested in
             *@return Returns true if the certificate is valid, else an exception is thrown
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	private native int NSVerifySignerCertificate( int signerIndex, String signature, String password, int statusCode, int crlCheckLevel );
	
	public boolean verifySignerCertificate( int index ) throws JSignNSException
	{
		if( ( b64Signature == null ) || ( b64Signature.length() <= 0 ) )
		{
			throw new JSignNSException(  "Signature not updated or invalid signature updated." );	
		}
		if( index < 0 )
		{
			throw new JSignNSException(  "Invalid Signer Index " );
		}
		if( dbInit==false )
		{
			throw new JSignNSException(  "  Certificate Database is not initialized " );
		}
	
		int flag=NSVerifySignerCertificate( index + 1, b64Signature, passwordDB, status, crlchecklevel );
	
		if( 0 == flag )
			throw new JSignNSException( GetErrorMessage( status ) );
	
		return true;
	}
	
	/** This method will return the data which was signed. Signature may have been a detached signature and data may have been external to signature. 
             *Such data are not included in the signature
             *@return Data encoded into a byte array
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	private native byte[] NSGetDecodedData( String signature, int statusCode );
	
	public byte[] getDecodedData() throws JSignNSException
	{
		if( ( b64Signature == null ) || ( b64Signature.length() <= 0 ) )
		{
			throw new JSignNSException(  "Signature not updated or invalid signature updated." );
		}
	
		byte[] cntData;	
		cntData = NSGetDecodedData( b64Signature, status );
	
		// A null result is expected for a detached signature, whose content is not stored inside
		// it. An empty array is returned as is.
		if( null == cntData )
		{
			throw new JSignNSException(  "There is no data with this signature:Signature is a detached signature " + GetErrorMessage( status ) );
		}
		return cntData;
	}
	/**
	 * These codes are passed to NSGetSignerDetails and also select the field in
	 * getCertificateDetail. That method handles only SUBJECT_DN and ISSUER_DN.
	 */
	public static final int SUBJECT_DN = 1;
	public static final int ISSUER_DN = 2;
	public static final int SERIAL_NUMBER = 3;

	private native String NSGetSignerDetails( int signerIndex,int detail, String signature, String password, int statusCode );

	public String getSignerDetails( int index,int detail ) throws JSignNSException {
		if( ( b64Signature == null ) || ( b64Signature.length() <= 0 ) ){
			throw new JSignNSException( "Signature not updated or invalid signature updated." );
		}
		if( dbInit==false ){	
			throw new JSignNSException(  "  Certificate Database is not initialized " );
		}
		if( index < 0 ){
			throw new JSignNSException( "Invalid Signer Index" );
		}
		String str = NSGetSignerDetails( index + 1,detail,b64Signature, passwordDB, status );
		if( null == str )
		{
			// Fall back to parsing the signer certificate directly
			String errStr = GetErrorMessage( status );
			String cert = getSignerCertificate( index );
			if( cert != null ){
				// Wraps the base-64 body from getSignerCertificate in PEM markers so the X.509
				// CertificateFactory can parse it. getSignerCertificate throws rather than
				// returning null or empty, so any native failure there propagates from this
				// method.
				cert = "-----BEGIN CERTIFICATE-----\n" + cert + "\n-----END CERTIFICATE-----";
				// Only ISSUER_DN and SUBJECT_DN are read from the parsed certificate. For
				// SERIAL_NUMBER or any other value this yields null, so the fallback then throws
				// the native error text saved in errStr.
				str=getCertificateDetail( cert.getBytes(),detail );
				if( str == null ){
					throw new JSignNSException( errStr );
				}
			}
			else{
				throw new JSignNSException( errStr );
			}
		}
		return str;
	}
	/**
	 * Returns null when the input is null, when parsing fails for any reason, or when detail is
	 * neither ISSUER_DN nor SUBJECT_DN. It never throws.
	 */
	private String getCertificateDetail(byte[] encCert,int detail )
        {
                if( encCert == null )
                        return null ;

                String detailStr = null;
                try{
                        ByteArrayInputStream encodedInputStream = new ByteArrayInputStream(encCert);
                        CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate)certificatefactory.generateCertificate(encodedInputStream);
                        encodedInputStream.close();
			if(detail == ISSUER_DN)
                        	detailStr=cert.getIssuerDN().toString();
                        else
                        if(detail == SUBJECT_DN)
                                detailStr=cert.getSubjectDN().toString();

                        return detailStr;
                }catch(Exception ex){
                  return null;
                }

        }
	private native int GetNoOfCertsInDB( String password );
	private native int GetCertificateDetailsFromDB( CertDetails cdet, String password );

	/** This method will list all certificates available in the in initialized certificate database
             *@return Returns the list of certificates in the form of Vector type
             *@exception JSignNSException Any errors from the demistifying libraries or any other exceptions raised locally as per specifications
             */
	public Vector listCertificates() throws JSignNSException
	{
		int i;
		Vector v = new Vector();
		if( dbInit==false )
		{
			throw new JSignNSException(  "  Certificate Database is not initialized " );
		}
		// The count is fetched using passwordDB, so setDBPassword should be called first if the
		// database needs one. A count of zero or less is reported as an error, not as an empty
		// list.
		i = GetNoOfCertsInDB( passwordDB );

		if( i <= 0 )
		{
			throw new JSignNSException( GetErrorMessage( status ) );
		}
		while( i > 0 )
		{
			CertDetails cdet= new CertDetails();
			// Each native call fills the next certificate entry, so the loop runs exactly once per
			// counted certificate. Entries whose call does not return 1 are skipped, and the
			// Vector may be shorter than the count.
			int flag=GetCertificateDetailsFromDB( cdet, passwordDB );
			if( 1 == flag )
				v.addElement( cdet );
			i--;
		}
		return v;
	}

	public void updateDataFile( String inFile )
	throws JSignNSException
	{
		FileInputStream fis = null;		
		File dataFile = null;
		try  
		{
			dataFile = new File( inFile );
			// The file length is cast to int. The buffer is sized from the length at this moment,
			// and a single read fills it.
			int lengthOfData = (int)dataFile.length();	
                        this.binData = new byte[lengthOfData];
			fis = new FileInputStream( dataFile );				
			// A single read may return fewer bytes than the buffer holds. binDatalen records how
			// many were read, and only that many are passed to the native signer.
			binDatalen = fis.read( binData );
			if( binDatalen == -1 )
                                binDatalen = 0;
			fis.close();
	    	}
	    	catch( FileNotFoundException err )
	    	{
			binDatalen = 0;	
			throw new JSignNSException( "Data file not found: " + err.getMessage() );
	    	}
	    	catch( IOException err )
		{
			binDatalen = 0;	
			throw new JSignNSException( "Data file not read: " + err.getMessage() );
		}
		finally
		{
			try { if( fis != null ) fis.close(); } catch( IOException err ) { }
		}
        }
}
