package com.tcs.jns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Keeps all signing and verification state in fields. Each public operation checks that state,
 * then hands this object to callAll, which rebuilds a fresh JSignNSWrapper from it, so a setting
 * reaches the wrapper only by living in these fields.
 */
public class JSignNS {

    /**
     * Returns the error message
     *
     * @return strErrMsg
     */
    private String getErrorMessage() throws JSignNSException {
        return strErrMsg;
    }

    /**
     * Initializes the Certificate database
     *
     * @param NSdbPath
     * @throws com.tcs.jns.JSignNSException
     * @return boolean
     */
    public boolean initialize(String NSdbPath) throws JSignNSException {

        // Only the first successful call takes effect. Later calls return true without checking or
        // storing the new path, so an instance cannot be moved to another database.
        if (!dbInit) {
            // Null and empty paths are both refused, and either leaves the object uninitialized.
            if (NSdbPath == null) {
                throw new JSignNSException("DB Path is NULL");
            }

            if (NSdbPath.length() <= 0) {
                throw new JSignNSException("DB Path legnth is zero");
            }
            dbInit = true;
            dbPath = NSdbPath;
            return true;

        } else {
            return true;
        }
    }

    /**
     * Sets whether data is to be signed as normal or detached.
     * <li>In case of normal signing, signature is attached along with the data.<br>
     * When this signature is updated for signer/signer certificate verification
     * (using updateSignature() method), user need not set data additionaly using updateData() method be > cause signature itself contains data and it is extracted out of the signature.
     * <li>In case of detached signing, signature is kept seperate from the data in pkcs7 format<br>
     * Call to setDetached() method is optional where explicit call to this method is required if user wants to create Datached signature, else by default normal signature is generated.<br>
     * When this signature is used for signer/signer certificate verification (using updateSignature() method), data corresponding to this signature needs to set in the instance of JSignNS
     *
     * @param isDetached
     */
    public boolean setDetached(boolean isDetached) {
        // Stored as 1 or 0 because every check on this field compares with 1.
        if (isDetached == true) {
            this.isDetached = 1;
        } else {
            this.isDetached = 0;
        }
        return true;

        
    }

    /**
     * Sets whether data is to be signed as normal or detached.
     * <li>In case of normal signing, signature is attached along with the data.<br>
     * When this signature is updated for signer/signer certificate verification
     * (using updateSignature() method), user need not set data additionaly using updateData() method be > cause signature itself contains data and it is extracted out of the signature.
     * <li>In case of detached signing, signature is kept seperate from the data in pkcs7 format<br>
     * Call to setDetached() method is optional where explicit call to this method is required if user wants to create Datached signature, else by default normal signature is generated.<br>
     * When this signature is used for signer/signer certificate verification (using updateSignature() method), data corresponding to this signature needs to set in the instance of JSignNS
     *
     * @param isDetached
     */
    public boolean setDetached(int isDetached) {
        // Any value other than 1, including negatives, selects attached signing.
        if (isDetached == 1) {
            this.isDetached = 1;
        } else {
            this.isDetached = 0;
        }
        return true;
    }

    /**
     * Method crlCheck defines the level at which crl check is to be done. That is, based on this level verification process decides whether to consult
     * CRLs before certificate verification or to consult OCSP or to consult both before doing certificate verification or to consult neither of these.
     * @param crlCheck
     * @return
     * @throws com.tcs.jns.JSignNSException
     */
    public boolean setRevocationCheck(int crlCheck) throws JSignNSException {
        // Accepted range is 0 to 3 inclusive; the level is only passed on by
        // verifySignerCertificate().
        if (crlCheck >=0 && crlCheck <=3) {
            this.crlcheck = crlCheck;
            return true;
        } else {
            throw new JSignNSException(" Invalid Revocation check Index ");
        }
    }

    /**
     * Sets the comments which will be used during signature generation.
     *
     * @param comments
     */
    public boolean setComments(String comments) throws JSignNSException {
        // An empty string is refused rather than treated as no comment; comments stay optional
        // only by never calling this.
        if (comments == null) {
            throw new JSignNSException("comments is null\n:");
        } else if (comments.length() <= 0) {
            throw new JSignNSException("comments length is zero\n:");
        } else {

            this.comments = comments;
            return true;
        }
    }

    /**
     * Sets the Document Name
     *
     * @param docName
     */
    public boolean setDocumentName(String docName) throws JSignNSException {
        // Same rule as comments: null or empty is refused, while never calling this leaves the
        // document name unset.
        if (docName == null) {
            throw new JSignNSException("docName is null but you are trying to set docName\n");
        } else if (docName.length() <= 0) {
            throw new JSignNSException("docName  Length is zero\n");
        } else {

            this.docName = docName;
            return true;
        }
    }

    /**
     * Updates the instance of JSignNS with byte array which is needs to be signed
     *
     * @param data
     */
    public boolean updateData(byte[] data) throws JSignNSException {
        if (data == null) {
            throw new JSignNSException("data is null\n");
        } else if (data.length == 0) {
            throw new JSignNSException("data length is zero\n");
        } else {

            // Copied element by element so later changes to the caller's array do not alter what
            // is signed.
            this.binData = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                binData[i] = data[i];
            }
            // binDatalen mirrors the array length here; sign() refuses to run while it is zero or
            // less.
            binDatalen = data.length;
            return true;
        }
    }

    /**
     * Set the parameters required to locate signing certificate
     * @param issuerDN
     * @param serialNo
     * @return
     * @throws com.tcs.jns.JSignNSException
     */
    public boolean setSigningCertificateParam(String issuerDN, String serialNo) throws JSignNSException {
        
        
        // Requires initialize() first; the database check comes last, so argument errors are
        // reported ahead of it.
        if(issuerDN == null){
            throw new JSignNSException("issuerDN is null");
        }if(serialNo == null ){
            throw new JSignNSException("serialNo is null");
        }else if(serialNo.length() <=0){
            throw new JSignNSException("serialNo length is zero");
        }else if(issuerDN.length() <=0){
            throw new JSignNSException("issuerDN length is zero");
        }else if(this.dbInit != true){
          throw new JSignNSException("  Certificate Database is not initialized ");
        }else{

        this.issuer = issuerDN;
        this.serialNumber = serialNo;
        return true;
        
       }
    }

    /**
     * Allows signing of data with the signing certificate as per the PKCS#7/SMIME and ITU TRec.509 standard
     *
     * @return String
     */
    public String sign() throws JSignNSException {

        // These checks mirror those in callAll, so a missing precondition is reported before the
        // class-wide lock is taken.
        if(binData == null){
            throw new JSignNSException("Data not yet updated. ");
        }else if(binDatalen <=0){
            throw new JSignNSException("Data not yet updated.");

        }else if(issuer == null){
            throw new JSignNSException("issuerDN is null");

        }else if(issuer.length() <=0){
            throw new JSignNSException("issuerDN length is zero");

        }else if(serialNumber == null){
            throw new JSignNSException("serialNo is null");

        }else if(serialNumber.length() <=0){
            throw new JSignNSException("serialNo length is zero");

        }else if(this.dbInit != true){
            throw new JSignNSException("  Certificate Database is not initialized ");

        }else{
            // callAll writes the result into b64Signature rather than returning it.
            this.callAll("sign", this);
        }

        // Comments are cleared after each signing so they are not attached to the next one; the
        // document name is kept.
        this.comments = null;
        return b64Signature;

    }

    /**
     * Allows signing of data with the signing certificate as per the PKCS#7/SMIME and ITU TRec.509 standard
     *
     * @return String
     */
    public String coSign() throws JSignNSException {

        // Co-signing works on a signature loaded with updateSignature(), not on the one returned
        // by sign(); b64Signature is never read here.
        if(signature == null || signature.length()<=0){
            throw new JSignNSException("Signature not updated or invalid signature updated.");
        }
        
        else if(issuer == null){
            throw new JSignNSException("issuerDN is null");

        }else if(issuer.length() <=0){
            throw new JSignNSException("issuerDN length is zero");

        }else if(serialNumber == null){
            throw new JSignNSException("serialNo is null");

        }else if(serialNumber.length() <=0){
            throw new JSignNSException("serialNo length is zero");

        }else if(this.dbInit != true){
            throw new JSignNSException("  Certificate Database is not initialized ");

        }else if(this.isDetached ==1 && this.binData == null){
            throw new JSignNSException("Data is not updated.");
        }else{
            this.callAll("coSign", this);
        }

        // As with sign(), comments are dropped after use.
        this.comments = null;
        return coSignature;

    }


    /**
     * Updates the instance of JSignNS within signature which needs to verified
     *
     * @param b64sign
     */
    public boolean updateSignature(String b64sign) throws JSignNSException {

        if(b64sign == null){
            throw new JSignNSException("signature is null");
        }else if(b64sign.length()<=0){
            throw new JSignNSException("signature is null");

        }else if(this.dbInit != true){
            throw new JSignNSException("  Certificate Database is not initialized ");
        }else{
        // Stored before callAll because the wrapper is rebuilt from this field.
        this.signature = b64sign;
        // This call also refreshes signerCount, which every index check in the getters relies on;
        // until it runs, signerCount is 0 and every index is refused.
        this.callAll("updateSignature", this);
        return true;
        }

    }


    /**
     * <p>Reports the number of signers of the signature.</p>
     * <p>Signature has the following structure :</p>
     * <p><i>the parent signer (creates an attached signature)</i></p>
     * <p>or</p>
     * <p><i>the parent signer (creates a detached signature) + signer 1 + signer 2 + ... + signer n</i></p>
     * @return Integer containing number of signers.
     */
    public int getSignerCount() throws JSignNSException {

        if(signature == null || signature.length()<=0){
            throw new JSignNSException("Signature not updated or invalid signature updated.");
        }else if(this.dbInit != true){
            throw new JSignNSException("Certificate Database is not initialized ");
        }

        // Asks the wrapper again even though updateSignature() already stored a count.
        this.callAll("signerCount", this);
        return this.signerCount;
    }

    /**
     * Verifies the integral structure of the signature.  Each structure of the signature is verified
     * one by one in case if there is multiple signer. All the signers of the document must be verified to
     * ensure integrity of the signature.
     * <P>In case the signature is a detached type signature then it externally verifies the data with the signer details mentioned in the signature
     * @param index
     * @return boolean
     */
    public boolean verifySignature(int index) throws JSignNSException {

        if(signature == null || signature.length()<=0){
            throw new JSignNSException("Signature not updated or invalid signature updated.");
        }else if(!(index >=0 && index <this.signerCount)){
            throw new JSignNSException("Invalid Signer Index ");
        }

        // verifyIndex carries the index for both verification calls; the getters use signIndex
        // instead.
        this.verifyIndex = index;
        this.callAll("verifySignature", this);        
        // Returns true whenever callAll completes; no verification result is passed back here, so
        // only an exception reports a failure.
        return true;
    }

    /**
     * Returns signature's signing date and time.
     * @param index The index position of the signer in signature as such assuming the signature was sign by a,b and c in sequence and the index will be 0 or 1 or 2 depending on their sequence
     * Note : <a href="#getSignerCount()">getSignerCount()</a> can be called to know number of signers.
     *
     * @return Date containing signing date and time.
     */
    public Date getSignedTime(int index) throws JSignNSException {

        if(signature == null || signature.length()<=0){
            throw new JSignNSException("Signature not updated or invalid signature updated.");
        }else if(this.dbInit != true){
            throw new JSignNSException("Certificate Database is not initialized ");
        }else if(!(index >=0 && index <this.signerCount)){
            throw new JSignNSException(" Invalid Signer Index ");
        }

        
        // signIndex selects the signer for the per-signer getters and is only read inside callAll.
        this.signIndex  = index;
        this.callAll("signedTime", this);
        return this.signedTime;

    }

    /**
     * Returns the comments provided by the signer if any at the time of signing
     * @param index The index position of the signer in signature as such assuming the signature was sign by a,b and c in sequence and the index will be 0 or 1 or 2 depending on their sequence
     * Note : <a href="#getSignerCount()">getSignerCount()</a> can be called to know number of signers.
     * @return String containing the comments provided by the signer.
     */
    public String getSignerComments(int index) throws JSignNSException {

        if(signature == null || signature.length()<=0){
            throw new JSignNSException("Signature not updated or invalid signature updated.");
        }else if(this.dbInit != true){
            throw new JSignNSException("Certificate Database is not initialized ");
        }else if(!(index >=0 && index <this.signerCount)){
            throw new JSignNSException(" Invalid Signer Index ");
        }
        
        this.signIndex  = index;
            this.callAll("signerComments", this);
        // Kept apart from the comments that sign() and coSign() send.
        return this.signerComments;

    }

    /**
     * Returns the Document Name provided by the signer if any at the time of signing
     *
     * @return String containing Document Name provided by the signer at the time of signing if it was provided
     */
    public String getSignedDocumentName() throws JSignNSException {
        if(signature == null || signature.length()<=0){
            throw new JSignNSException("Signature not updated or invalid signature updated.");
        }else if(this.dbInit != true){
            throw new JSignNSException("Certificate Database is not initialized ");
        }

            this.callAll("documentName", this);
        // Kept apart from the name set by setDocumentName(), which sign() and coSign() send.
        return this.signedDocumentName;

    }

    /**
     * Returns the signer's certificate details
     * @param index The index position of the signer in signature as such assuming the signature was sign by a,b and c in sequence and the index will be 0 or 1 or 2 depending on their sequence
     * @return String containing signer's certificate details
     */
    public String getSignerCertificate(int index) throws JSignNSException {
        // Unlike the other getters this skips the database check; callAll still refuses an
        // uninitialized object.
        if(signature == null || signature.length()<=0){
            throw new JSignNSException("Signature not updated or invalid signature updated.");
        }else if(!(index >=0 && index <this.signerCount)){
            throw new JSignNSException("Invalid Signer Index ");
        }

        this.signIndex = index;
        this.callAll("signerCert", this);
        return this.signerCert;

    }

    /**
     * Verifies signer Certificate for validity.
     * Certificate validity includes :
     * <li>the validity of individual certificates in the certificate chain</li>
     * <li>the CRL revocation check of certificates, in the chain of signer's certificate</li>
     * <li>the Partial CA trust</li>
     * @param index The index position of the signer in signature as such assuming the signature was sign by a,b and c in sequence and the index will be 0 or 1 or 2 depending on their sequence
     * Note : <a href="#getSignerCount()">getSignerCount()</a> can be called to know number of signers.
     * @return boolean containing true / false with verification status.
     */
    public boolean verifySignerCertificate(int index) throws JSignNSException {

        if(signature == null || signature.length()<=0){
            throw new JSignNSException("Signature not updated or invalid signature updated.");
        }else if(!(index >=0 && index <this.signerCount)){
            throw new JSignNSException("Invalid Signer Index ");
        }else if(this.dbInit != true){
            throw new JSignNSException("  Certificate Database is not initialized ");
        }
        // verifyIndex, not signIndex, carries the index here.
        this.verifyIndex = index;
        this.callAll("verifySignerCert", this);
        // As with verifySignature(), true means callAll did not throw.
        return true;
    }

    /**
     * <P>This method returns original data from signature in case of attached signatures.</P>
     * <P>Note : This method MUST be used in case of attached signatures.</P>
     *
     * @return byte array of the decoded data
     */
    public byte[] getDecodedData() throws JSignNSException {

        if(signature == null || signature.length()<=0){
            throw new JSignNSException("Signature not updated or invalid signature updated.");

        }else if(this.dbInit != true){
            throw new JSignNSException("Certificate Database is not initialized ");
        }

            // The detached flag is not consulted on this path.
            this.callAll("decodedData", this);
        return decodedData;

    }


    /**
     * Returns the Signer details
     * @param index The index position of the signer in signature as such assuming the signature was sign by a,b and c in sequence and the index will be 0 or 1 or 2 depending on their sequence
     * @param detail 1 for SUBJECT_DN, 2 for ISSUER_DN, 3 for SERIAL_NUMBER
     * @return String containing the details specified
     */
    public String getSignerDetails(int index, int detail) throws JSignNSException {

        if(this.signature == null || signature.length()<=0){
            throw new JSignNSException("Signature not updated or invalid signature updated.");
        }else if(this.dbInit != true){
            throw new JSignNSException("Certificate Database is not initialized ");
        }else if(!(index >=0 && index <this.signerCount)){
            throw new JSignNSException("Invalid Signer Index");
        }

        this.signIndex = index;
        // detail is not range-checked here; SUBJECT_DN, ISSUER_DN and SERIAL_NUMBER are the values
        // 1, 2 and 3.
        this.detail = detail;
        this.callAll("signerDetails", this);
        return this.signerDetail;

    }

    /**
     * List all certificates in the Certificate database.
     * @return Vector containing certificate's nick name, serial no, issuer DN, subject DN and expiry date
     */
    public Vector listCertificates() throws JSignNSException {

        if(this.dbInit != true){
            throw new JSignNSException("  Certificate Database is not initialized ");
        }else{
        // Each call replaces certs with the wrapper's list and returns the stored reference
        // without copying it.
        this.callAll("listCerts", this);
        return certs;
        }

    }

    /**
     * No checks: null is stored and passed to the wrapper on every operation, and the database
     * need not be initialized first.
     */
    public void setDBPassword(String password ){
        passwordDB = password;
    }

    


    /**
     * Updates the instance of JSignNS with file.
     * @param inFile The complete path of the file from where the message is to be read.
     */
    public void updateDataFile(String inFile) throws JSignNSException {

        // A missing or unreadable file leaves binDatalen at 0 and throws JSignNSException.
        FileInputStream  fis = null;
        try {
            File dataFile = new File(inFile);
            // File.length() returns 0 for a file that does not exist, so the array is empty before
            // the open fails.
            int lengthOfData = (int) dataFile.length();
            // binData is replaced even when reading then fails, so data loaded earlier with
            // updateData() is lost.
            binData = new byte[lengthOfData];
            fis = new FileInputStream(dataFile);
            // binDatalen records the count returned by this one read; -1 at end of stream becomes
            // 0.
            binDatalen = fis.read(binData);
            if(binDatalen == -1){ binDatalen = 0; }
            fis.close();
        }catch (FileNotFoundException err) {
            binDatalen = 0;
            throw new JSignNSException("Data file not found: " + err.getMessage());
        } catch (IOException err) {
            binDatalen = 0;
            throw new JSignNSException("Data file not read: " + err.getMessage());
        } finally {
            try { if (fis != null) { fis.close(); } } catch (IOException err) { }
        }

    }


    /**
     * Static and synchronized, so operations from every instance run one at a time on the class
     * lock. Each call builds a new wrapper and replays dbPath, the password and only the state
     * that operation needs; nothing is kept in the wrapper between calls. Operation names match
     * ignoring case, and an unknown name returns false, which no caller checks.
     */
    private static synchronized boolean callAll(String operation, JSignNS caller) throws JSignNSException{
        JSignNSWrapper jns = new JSignNSWrapper();

        if ( operation.equalsIgnoreCase("sign")) {

            if(caller.dbInit != true){
                throw new JSignNSException("  Certificate Database is not initialized ");

            }else if(caller.dbPath == null){
                throw new JSignNSException("DB Path is NULL");

            }else if(caller.dbPath.length() <=0){
                throw new JSignNSException("DB Path legnth is zero");

            }else if(caller.binData == null){
                throw new JSignNSException("Data not yet updated. ");

            }else if(caller.binDatalen <=0){
                throw new JSignNSException("Data not yet updated.");

            }else if(caller.issuer == null){
                throw new JSignNSException("issuerDN is null");

            }else if(caller.issuer.length() <=0){
                throw new JSignNSException("issuerDN length is zero");

            }else if(caller.serialNumber == null){
                throw new JSignNSException("serialNo is null");

            }else if(caller.serialNumber.length() <=0){
                throw new JSignNSException("serialNo length is zero");

            }else{

               // Same order a caller of this class must follow: the database is initialized before
               // the signing certificate is set, and sign() comes last.
               jns.initialize(caller.dbPath);
               jns.setDBPassword(caller.passwordDB);
               jns.updateData(caller.binData);
               
               // Attached is the default, so only the detached case is passed on.
               if(caller.isDetached == 1){  jns.setDetached(true);  }

               // Optional values are passed only when set and non-empty.
               if(caller.comments != null && caller.comments.length()> 0 ){
                  jns.setComments(caller.comments) ;
               }

               if(caller.docName != null && caller.docName.length()> 0 ){
                 jns.setDocumentName(caller.docName);
                }
               
               jns.setSigningCertificateParam(caller.issuer, caller.serialNumber);
               // The result goes back into the caller's object because the wrapper is dropped when
               // callAll returns.
               caller.b64Signature = jns.sign();


            
           }
          return true;
        }else if (operation.equalsIgnoreCase("cosign")) {

            if(caller.dbInit != true){
                throw new JSignNSException("  Certificate Database is not initialized ");

            }else if(caller.dbPath == null){
                throw new JSignNSException("DB Path is NULL");

            }else if(caller.dbPath.length() <=0){
                throw new JSignNSException("DB Path legnth is zero");

            }else if(caller.signature == null || caller.signature.length() <=0){
                throw new JSignNSException("Signature not updated or invalid signature updated.");

            }else if(caller.issuer == null){
                throw new JSignNSException("issuerDN is null");

            }else if(caller.issuer.length() <=0){
                throw new JSignNSException("issuerDN length is zero");

            }else if(caller.serialNumber == null){
                throw new JSignNSException("serialNo is null");

            }else if(caller.serialNumber.length() <=0){
                throw new JSignNSException("serialNo length is zero");

            }else if(caller.isDetached == 1 && caller.binData == null ){
                throw new JSignNSException("Data is not updated.");
            }else{

               jns.initialize(caller.dbPath);
               jns.setDBPassword(caller.passwordDB);
               // Detached mode and data are set before the signature is loaded; data is passed
               // whenever present, even for attached signatures.
               if(caller.isDetached ==1){  jns.setDetached(true);  }
               if(caller.binData !=null && caller.binData.length >0){
                jns.updateData(caller.binData);
                }
               jns.updateSignature(caller.signature);
               jns.setSigningCertificateParam(caller.issuer, caller.serialNumber);

               if(caller.comments != null && caller.comments.length()> 0 ){
                  jns.setComments(caller.comments) ;
               }

               if(caller.docName != null && caller.docName.length()> 0 ){
                 jns.setDocumentName(caller.docName);
                }
               caller.coSignature = jns.coSign();



            }
          return true;
        }else if (operation.equalsIgnoreCase("updateSignature")) {
            if(caller.signature == null){
            throw new JSignNSException("signature is null");

            }else if(caller.signature.length()<=0){
                throw new JSignNSException("signature is null");

            }else if(caller.dbInit != true){
                throw new JSignNSException("Certificate Database is not initialized");

            }else{

            jns.initialize(caller.dbPath);
            jns.setDBPassword(caller.passwordDB);
            jns.updateSignature(caller.signature);
            // Stores the count that bounds every signer index in the public methods.
            caller.signerCount = jns.getSignerCount();
       }
          return true;
        }else if (operation.equalsIgnoreCase("verifySignature")) {
            if(caller.dbInit != true){
                throw new JSignNSException("  Certificate Database is not initialized ");

            }else if(caller.dbPath == null){
                throw new JSignNSException("DB Path is NULL");

            }else if(caller.dbPath.length() <=0){
                throw new JSignNSException("DB Path legnth is zero");

            }else if(caller.signature == null || caller.signature.length() <=0){
                throw new JSignNSException("Signature not updated or invalid signature updated.");

            }else if(!(caller.verifyIndex >=0 && caller.verifyIndex <=caller.signerCount)){
                throw new JSignNSException("Invalid Signer Index ");
            }else{

                jns.initialize(caller.dbPath);
                jns.setDBPassword(caller.passwordDB);
                // For a detached signature the content can only come from binData, so it is passed
                // whenever present.
                if(caller.binData !=null && caller.binData.length >0){
                jns.updateData(caller.binData);
                }
                jns.updateSignature(caller.signature);
                jns.verifySignature(caller.verifyIndex);


            }
          return true;
        }else if (operation.equalsIgnoreCase("verifySignerCert")) {
             if(caller.dbInit != true){
                throw new JSignNSException("  Certificate Database is not initialized ");

            }else if(caller.dbPath == null){
                throw new JSignNSException("DB Path is NULL");

            }else if(caller.dbPath.length() <=0){
                throw new JSignNSException("DB Path legnth is zero");

            }else if(caller.signature == null || caller.signature .length() <=0){
                throw new JSignNSException("Signature not updated or invalid signature updated.");

            }else if(!(caller.verifyIndex >=0 && caller.verifyIndex <=caller.signerCount)){
                throw new JSignNSException("Invalid Signer Index");

            }else{
            jns.initialize(caller.dbPath);
            jns.setDBPassword(caller.passwordDB);
            // Only this branch applies the revocation level; other operations ignore crlcheck.
            jns.setRevocationCheckLevel(caller.crlcheck);
            jns.updateSignature(caller.signature);
            jns.verifySignerCertificate(caller.verifyIndex);
            }
          return true;
        }else if (operation.equalsIgnoreCase("listCerts")) {
            if(caller.dbInit != true){
                throw new JSignNSException("Certificate Database is not initialized");

            }else if(caller.dbPath == null){
                throw new JSignNSException("DB Path is NULL");

            }else if(caller.dbPath.length() <=0){
                throw new JSignNSException("DB Path legnth is zero");

            }else{

            jns.initialize(caller.dbPath);
            jns.setDBPassword(caller.passwordDB);
            caller.certs = jns.listCertificates();
        }
          return true;
        }else if (operation.equalsIgnoreCase("decodedData")) {
            
            if(caller.signature == null || caller.signature.length() <=0){
                throw new JSignNSException("Signature not updated or invalid signature updated.");

            }else if(caller.dbInit != true){
                 throw new JSignNSException("Certificate Database is not initialized");

            }else if(caller.dbPath == null){
                throw new JSignNSException("DB Path is NULL");

            }else if(caller.dbPath.length() <=0){
                throw new JSignNSException("DB Path legnth is zero");

            }else{

            jns.initialize(caller.dbPath);
            jns.setDBPassword(caller.passwordDB);
            jns.updateSignature(caller.signature);

            caller.decodedData = jns.getDecodedData();
            }
          return true;
        }else if (operation.equalsIgnoreCase("signerDetails")) {
             if(caller.signature == null || caller.signature.length() <=0){
                throw new JSignNSException("Signature not updated or invalid signature updated.");

            }else if(caller.dbInit != true){
                throw new JSignNSException("Certificate Database is not initialized");

            }else if(caller.dbPath == null){
                throw new JSignNSException("DB Path is NULL");

            }else if(caller.dbPath.length() <=0){
                throw new JSignNSException("DB Path legnth is zero");

            }else{

            jns.initialize(caller.dbPath);
            jns.setDBPassword(caller.passwordDB);
            jns.updateSignature(caller.signature);

            // signIndex and detail were stored by getSignerDetails() just before this call.
            caller.signerDetail = jns.getSignerDetails(caller.signIndex, caller.detail);
            }

        return true;
        }else if (operation.equalsIgnoreCase("documentName")) {

            if(caller.signature == null || caller.signature.length() <=0){
                throw new JSignNSException("Signature not updated or invalid signature updated.");

            }else if(caller.dbInit != true){
                throw new JSignNSException("Certificate Database is not initialized");

            }else if(caller.dbPath == null){
                throw new JSignNSException("DB Path is NULL");

            }else if(caller.dbPath.length() <=0){
                throw new JSignNSException("DB Path legnth is zero");

            }else{

            jns.initialize(caller.dbPath);
            jns.setDBPassword(caller.passwordDB);
            jns.updateSignature(caller.signature);

            caller.signedDocumentName = jns.getSignedDocumentName();
            }

        return true;
        }else if (operation.equalsIgnoreCase("signedTime")) {

            if(caller.signature == null || caller.signature.length() <=0){
                throw new JSignNSException("Signature not updated or invalid signature updated.");

            }else if(caller.dbInit != true){
                throw new JSignNSException("Certificate Database is not initialized");

            }else if(caller.dbPath == null){
                throw new JSignNSException("DB Path is NULL");

            }else if(caller.dbPath.length() <=0){
                throw new JSignNSException("DB Path legnth is zero");

            }else{

            jns.initialize(caller.dbPath);
            jns.setDBPassword(caller.passwordDB);
            jns.updateSignature(caller.signature);

            caller.signedTime = jns.getSignedTime(caller.signIndex);
            }

        return true;
        }else if (operation.equalsIgnoreCase("signerCert")) {
            if(caller.signature == null || caller.signature.length() <=0){
                throw new JSignNSException("Signature not updated or invalid signature updated.");

            }else if(caller.dbInit != true){
                throw new JSignNSException("Certificate Database is not initialized");

            }else if(caller.dbPath == null){
                throw new JSignNSException("DB Path is NULL");

            }else if(caller.dbPath.length() <=0){
                throw new JSignNSException("DB Path legnth is zero");

            }else{

            jns.initialize(caller.dbPath);
            jns.setDBPassword(caller.passwordDB);
            jns.updateSignature(caller.signature);

            caller.signerCert = jns.getSignerCertificate(caller.signIndex);    
            }
            return true;
        }else if (operation.equalsIgnoreCase("signerComments")) {
            if(caller.signature == null || caller.signature.length() <=0){
                throw new JSignNSException("Signature not updated or invalid signature updated.");

            }else if(caller.dbInit != true){
                throw new JSignNSException("Certificate Database is not initialized");

            }else if(caller.dbPath == null){
                throw new JSignNSException("DB Path is NULL");

            }else if(caller.dbPath.length() <=0){
                throw new JSignNSException("DB Path legnth is zero");

            }else{

            jns.initialize(caller.dbPath);
            jns.setDBPassword(caller.passwordDB);
            jns.updateSignature(caller.signature);

            caller.signerComments = jns.getSignerComments(caller.signIndex);
            }
            return true;
        }else if (operation.equalsIgnoreCase("signerCount")) {
            if(caller.signature == null || caller.signature.length() <=0){
                throw new JSignNSException("Signature not updated or invalid signature updated.");

            }else if(caller.dbInit != true){
                 throw new JSignNSException("Certificate Database is not initialized");

            }else if(caller.dbPath == null){
                throw new JSignNSException("DB Path is NULL");

            }else if(caller.dbPath.length() <=0){
                throw new JSignNSException("DB Path legnth is zero");

            }else{

            jns.initialize(caller.dbPath);
            jns.setDBPassword(caller.passwordDB);
            jns.updateSignature(caller.signature);

            caller.signerCount = jns.getSignerCount();
            }

            return true;
        }else{
            // Unrecognized operation: nothing is done and no exception is raised.
            return false;
        }

    }



    private String strErrMsg = null;
    private boolean dbInit;
    private byte[] binData;
    /**
     * Length of the loaded data; sign() refuses to run while it is zero or less.
     */
    private int binDatalen;
    private String b64Signature;
    private String coSignature;
    private String signature;
    /**
     * Set from the loaded signature; every signer index must be below it.
     */
    private int signerCount;
    private Date signedTime;
    private String signerDetail;
    private String signerCert;
    private String signerComments;
    private String signedDocumentName;
    private String issuer;
    private String serialNumber;
    private String docName;
    private String comments;
    private byte[] decodedData;
    private Vector certs;
    /**
     * 1 means detached; any other value means attached.
     */
    private int isDetached;
    private String passwordDB;

    private String dbPath;
    private int status;
    /**
     * Signer index for the two verification calls; signIndex serves the getters.
     */
    private int verifyIndex;


    public static final int SUBJECT_DN = 1;
    public static final int ISSUER_DN = 2;
    public static final int SERIAL_NUMBER = 3;

    private int detail;
    private int signIndex;
    private int crlcheck;

 

    /**
     * Starts uninitialized, attached, at revocation level 0 and with no signature, so every
     * signature getter refuses to run until updateSignature() succeeds.
     */
    public JSignNS() {
        
        this.dbInit = false;
        this.binData = null;
        this.b64Signature = null;
        this.coSignature = null;
        this.issuer = null;
        this.serialNumber = null;
        this.docName = null;
        this.comments = null;

        this.isDetached = 0;
        this.passwordDB = null;

        this.status = 0;
        this.signature = null;
        this.signerCount = 0;
        this.signedTime = null;
        this.signerDetail = null;
        this.signerCert = null;
        this.decodedData = null;

        // certs is never null, even before listCertificates() is called.
        this.certs = new Vector();

        this.dbPath = null;
        this.verifyIndex = 0;
        this.detail = 0;
        this.signIndex = 0;
        this.crlcheck = 0;
        
    }

    static {
        // Loaded once when the class is initialized; if the library cannot be found, first use of
        // the class throws UnsatisfiedLinkError.
        System.loadLibrary("npsign");
    }
}
