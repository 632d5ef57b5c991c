/*
 * Tests what a reader gets back from one signature, made once for the whole class by Signer One
 * with comments and a document name. Checked are those texts, the signing time, the signer
 * certificate, and the signer's DNs and serial. A JSignNS that has loaded a signature must sign
 * new data with its own document name and no comments. The getters must throw when comments, a
 * document name or a signer index are missing.
 */
package com.tcs.jns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignatureDetailsTest {
    private static String signature;
    private static long signedAt;

    @BeforeClass
    public static void sign() throws Exception {
        JSignNS signer = TestDatabase.signer(TestDatabase.ONE);
        signer.updateData("Quarterly report".getBytes());
        signer.setComments("Approved by finance");
        signer.setDocumentName("report-q3.pdf");
        // Taken just before sign, so the signing time read back can be compared with it.
        signedAt = System.currentTimeMillis();
        signature = signer.sign();
    }

    @Test
    public void givesBackCommentsAndDocumentNameAndSignsWithItsOwn() throws Exception {
        JSignNS reader = TestDatabase.signer(TestDatabase.TWO);
        // Set before loading: getSignedDocumentName still reports the loaded signature's name, and
        // only the reply signed afterwards carries this one.
        reader.setDocumentName("reply.pdf");
        reader.updateSignature(signature);
        assertEquals("Approved by finance", reader.getSignerComments(0));
        assertEquals("report-q3.pdf", reader.getSignedDocumentName());
        reader.updateData("Reply".getBytes());
        final JSignNS reply = TestDatabase.load(reader.sign());
        assertEquals("reply.pdf", reply.getSignedDocumentName());
        // The loaded signature's comments are not carried into the new signature.
        assertTrue(TestDatabase.fails(() -> reply.getSignerComments(0)).startsWith("No comments added"));
    }

    @Test
    public void signingTimeIsWhenItWasSigned() throws Exception {
        long signed = TestDatabase.load(signature).getSignedTime(0).getTime();
        // 5 * 60 * 1000 is five minutes in milliseconds; Math.abs allows the gap in either
        // direction.
        assertTrue(signed + " against " + signedAt, Math.abs(signed - signedAt) < 5 * 60 * 1000);
    }

    @Test
    public void signerCertificateIsTheSigningCertificate() throws Exception {
        // The certificate text comes without PEM header and footer, so they are added for
        // CertificateFactory to parse it.
        String pem = "-----BEGIN CERTIFICATE-----\n" + TestDatabase.load(signature).getSignerCertificate(0)
                + "\n-----END CERTIFICATE-----";
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes()));
        assertEquals(TestDatabase.certificate(TestDatabase.ONE).getSubjectX500Principal(), cert.getSubjectX500Principal());
    }

    @Test
    public void signerDetailsAreTheListingsValues() throws Exception {
        CertDetails listed = TestDatabase.listed(TestDatabase.ONE);
        JSignNS reader = TestDatabase.load(signature);
        assertEquals(listed.subjectDN, reader.getSignerDetails(0, JSignNS.SUBJECT_DN));
        assertEquals(listed.issuerDN, reader.getSignerDetails(0, JSignNS.ISSUER_DN));
        assertEquals(listed.serialNo, reader.getSignerDetails(0, JSignNS.SERIAL_NUMBER));
    }

    @Test
    public void refusesMissingCommentsAndDocumentNameAndSignersPastTheCount() throws Exception {
        JSignNS signer = TestDatabase.signer(TestDatabase.TWO);
        signer.updateData("No remarks".getBytes());
        final JSignNS reader = TestDatabase.load(signer.sign());
        assertTrue(TestDatabase.fails(() -> reader.getSignerComments(0)).startsWith("No comments added"));
        assertTrue(TestDatabase.fails(reader::getSignedDocumentName).startsWith("Document name is not set"));
        // With a single signer only index 0 is valid, so 1 is refused with this exact message.
        assertEquals("Invalid Signer Index", TestDatabase.fails(() -> reader.getSignerDetails(1, JSignNS.SUBJECT_DN)));
        TestDatabase.fails(() -> reader.getSignedTime(1));
    }
}
