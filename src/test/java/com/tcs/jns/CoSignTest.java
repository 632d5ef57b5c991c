/*
 * Tests co-signing. Signer One's signature is loaded into a JSignNS set up for Signer Two, and
 * coSign adds the second signer. A fresh reader then checks both signers. For a detached
 * signature, the co-signer and the reader must each get the same bytes through updateData, and
 * coSign throws without them.
 */
package com.tcs.jns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoSignTest {
    private static final byte[] DATA = "Contract, version 2".getBytes();

    /**
     * The detached flag decides whether DATA is embedded in the returned signature, which is what
     * the co-signer later loads.
     */
    private static String signByOne(boolean detached) throws Exception {
        JSignNS signer = TestDatabase.signer(TestDatabase.ONE);
        signer.updateData(DATA);
        signer.setDetached(detached);
        return signer.sign();
    }

    @Test
    public void coSignsAnAttachedSignature() throws Exception {
        JSignNS coSigner = TestDatabase.signer(TestDatabase.TWO);
        coSigner.updateSignature(signByOne(false));
        JSignNS reader = TestDatabase.load(coSigner.coSign());
        assertEquals(2, reader.getSignerCount());
        assertTrue(reader.verifySignature(0));
        assertTrue(reader.verifySignature(1));
        // Index 1 is the signer added by coSign, so its subject DN must be Signer Two's, while
        // index 0 stays Signer One.
        assertEquals(TestDatabase.listed(TestDatabase.TWO).subjectDN, reader.getSignerDetails(1, JSignNS.SUBJECT_DN));
        assertArrayEquals(DATA, reader.getDecodedData());
    }

    @Test
    public void coSignsADetachedSignatureWithTheSameData() throws Exception {
        JSignNS coSigner = TestDatabase.signer(TestDatabase.TWO);
        coSigner.updateSignature(signByOne(true));
        coSigner.setDetached(true);
        // A detached signature holds no data, so the co-signer gets the same bytes again before
        // coSign.
        coSigner.updateData(DATA);
        JSignNS reader = TestDatabase.load(coSigner.coSign());
        reader.updateData(DATA);
        assertEquals(2, reader.getSignerCount());
        assertTrue(reader.verifySignature(0));
        assertTrue(reader.verifySignature(1));
    }

    @Test
    public void refusesADetachedCoSignatureWithoutData() throws Exception {
        final JSignNS coSigner = TestDatabase.signer(TestDatabase.TWO);
        coSigner.updateSignature(signByOne(true));
        coSigner.setDetached(true);
        // Leaving out updateData after loading a detached signature makes coSign throw with
        // exactly this message.
        assertEquals("Data is not updated.", TestDatabase.fails(coSigner::coSign));
    }
}
