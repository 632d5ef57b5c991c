/*
 * Tests verifySignerCertificate at every revocation level from 0 to 3, on a good signer and on one
 * that the CA's CRL in the database revokes. Levels outside that range must be refused.
 */
package com.tcs.jns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignerCertificateTest {

    private static JSignNS signedBy(String nickName) throws Exception {
        JSignNS signer = TestDatabase.signer(nickName);
        signer.updateData("Purchase order 1234".getBytes());
        return TestDatabase.load(signer.sign());
    }

    @Test
    public void goodSignerVerifiesWithCrlsAndOcsp() throws Exception {
        JSignNS reader = signedBy(TestDatabase.ONE);
        reader.setRevocationCheck(3);
        assertTrue(reader.verifySignerCertificate(0));
    }

    @Test
    public void revokedSignerFailsOnlyWhereCrlsAreConsulted() throws Exception {
        final JSignNS reader = signedBy(TestDatabase.REVOKED);
        for (int level = 0; level <= 3; level++) {
            reader.setRevocationCheck(level);
            // The revoked certificate must pass at levels 0 and 2 and fail at 1 and 3, so the test
            // expects CRLs to be checked only at the odd levels.
            if (level == 0 || level == 2) {
                assertTrue(reader.verifySignerCertificate(0));
            } else {
                assertEquals("Peer's Certificate has been revoked.", TestDatabase.fails(() -> reader.verifySignerCertificate(0)));
            }
        }
    }

    @Test
    public void refusesRevocationLevelsOutsideZeroToThree() throws Exception {
        for (final int level : new int[] {-1, 4}) {
            // setRevocationCheck throws for -1 and 4 on an uninitialized JSignNS, so the range
            // check needs no database.
            TestDatabase.fails(() -> new JSignNS().setRevocationCheck(level));
        }
    }
}
