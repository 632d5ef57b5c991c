/*
 * Compares the certificate listing of JSignNS with what certutil reads from the same database.
 * Also checks how initialize and listCertificates treat a null path, an empty path and a folder
 * with no database.
 */
package com.tcs.jns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import org.junit.Test;

public class DatabaseTest {

    @Test
    public void listsEveryCertificateOfTheDatabase() throws Exception {
        Vector<?> certs = TestDatabase.open().listCertificates();
        Set<String> nickNames = new HashSet<String>();
        for (Object o : certs) {
            CertDetails cd = (CertDetails) o;
            nickNames.add(cd.nickName);
            X509Certificate held = TestDatabase.certificate(cd.nickName);
            // serialNo is hex text, so it is parsed in base 16 before comparing; expiryDate is
            // milliseconds since the epoch, as Date takes it.
            assertEquals(held.getSerialNumber(), new BigInteger(cd.serialNo, 16));
            assertEquals(held.getIssuerX500Principal().getName(), cd.issuerDN);
            assertEquals(held.getSubjectX500Principal().getName(), cd.subjectDN);
            assertEquals(held.getNotAfter(), new Date(cd.expiryDate));
        }
        // Equal sizes show that no nickname appears twice in the listing.
        assertEquals(certs.size(), nickNames.size());
        assertEquals(TestDatabase.NICKNAMES, nickNames);
    }

    @Test
    public void refusesAMissingPathAndAFolderWithoutDatabase() throws Exception {
        // Both null and an empty string must be refused by initialize itself, before any listing.
        for (String path : new String[] {null, ""}) {
            try {
                new JSignNS().initialize(path);
                fail("initialize(" + path + ") was accepted");
            } catch (JSignNSException expected) {
            }
        }
        File empty = new File("target/no-database");
        empty.mkdirs();
        JSignNS ns = new JSignNS();
        // An existing folder without a database passes initialize; the failure only comes with
        // listCertificates, and its message holds "bad database".
        ns.initialize(empty.getPath());
        try {
            ns.listCertificates();
            fail("a folder without database was listed");
        } catch (JSignNSException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("bad database"));
        }
        // Listing must not create a database file in the empty folder, and the real database must
        // still list all its certificates afterwards.
        assertFalse(new File(empty, "cert9.db").exists());
        assertEquals(TestDatabase.NICKNAMES.size(), TestDatabase.open().listCertificates().size());
    }
}
