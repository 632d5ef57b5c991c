/*
 * Tests signing with one certificate. Attached signatures carry the data and give it back.
 * Detached ones hold none and verify only against the same bytes, which the reader supplies.
 * Signing fails with set messages on a wrong password, an unknown serial, or missing data.
 */
package com.tcs.jns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;

public class SignTest {
    private static final byte[] DATA = "The quick brown fox".getBytes();

    @Test
    public void attachedSignatureVerifiesAndGivesTheDataBack() throws Exception {
        JSignNS signer = TestDatabase.signer(TestDatabase.ONE);
        signer.updateData(DATA);
        JSignNS reader = TestDatabase.load(signer.sign());
        assertEquals(1, reader.getSignerCount());
        assertTrue(reader.verifySignature(0));
        assertArrayEquals(DATA, reader.getDecodedData());
    }

    @Test
    public void detachedSignatureOfAFileVerifiesWithTheSameData() throws Exception {
        File file = new File("target/data.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(DATA);
        }
        JSignNS signer = TestDatabase.signer(TestDatabase.ONE);
        signer.updateDataFile(file.getPath());
        // The detached flag is set here after the file has been read, so it need not come before
        // updateDataFile.
        signer.setDetached(true);
        JSignNS reader = TestDatabase.load(signer.sign());
        reader.updateData(DATA);
        assertTrue(reader.verifySignature(0));
    }

    @Test
    public void detachedSignatureHoldsNoDataAndFailsOnOtherData() throws Exception {
        JSignNS signer = TestDatabase.signer(TestDatabase.ONE);
        signer.updateData(DATA);
        // The int form of setDetached is used here, with 1 giving a detached signature as true
        // does.
        signer.setDetached(1);
        final JSignNS reader = TestDatabase.load(signer.sign());
        // A detached signature has no data to decode, so getDecodedData throws.
        TestDatabase.fails(reader::getDecodedData);
        reader.updateData("The quick brown cat".getBytes());
        // Verifying against other bytes throws instead of returning false.
        assertTrue(TestDatabase.fails(() -> reader.verifySignature(0)).contains("Signature verification failed"));
    }

    @Test
    public void signingRefusesWrongPasswordUnknownSerialAndMissingData() throws Exception {
        CertDetails one = TestDatabase.listed(TestDatabase.ONE);
        final JSignNS wrongPassword = TestDatabase.open();
        wrongPassword.setDBPassword("not-the-password");
        wrongPassword.setSigningCertificateParam(one.issuerDN, one.serialNo);
        wrongPassword.updateData(DATA);
        assertTrue(TestDatabase.fails(wrongPassword::sign).contains("password"));

        final JSignNS unknownSerial = TestDatabase.open();
        // 7F is hex for 127, a serial that no certificate in the test database has, so no signing
        // certificate is found.
        unknownSerial.setSigningCertificateParam(one.issuerDN, "7F");
        unknownSerial.updateData(DATA);
        assertTrue(TestDatabase.fails(unknownSerial::sign).contains("could not be found"));

        final JSignNS missingFile = TestDatabase.signer(TestDatabase.ONE);
        // The failed updateDataFile leaves the signer without data, so sign then reports that no
        // data was given.
        TestDatabase.fails(() -> missingFile.updateDataFile("target/no-such-file"));
        assertEquals("Data not yet updated.", TestDatabase.fails(missingFile::sign));
        // A JSignNSWrapper also throws JSignNSException on the missing file.
        TestDatabase.fails(() -> new JSignNSWrapper().updateDataFile("target/no-such-file"));

        // Text that is not a signature is refused as soon as it is loaded.
        TestDatabase.fails(() -> TestDatabase.open().updateSignature("this is no signature"));
    }
}
