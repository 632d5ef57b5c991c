package com.tcs.jns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Makes a fresh NSS certificate database under target/ with certutil, once per test run: a
 * password, a self-signed CA trusted for signing, signing certificates issued by it, and a CRL by
 * the CA that revokes one of them.
 */
final class TestDatabase {
    static final String PASSWORD = "test-password";
    static final String CA = "Test CA";
    static final String ONE = "Signer One";
    static final String TWO = "Signer Two";
    /** Revoked by a CRL that the CA issues into the database. */
    static final String REVOKED = "Revoked Signer";
    static final Set<String> NICKNAMES = new HashSet<String>(Arrays.asList(CA, ONE, TWO, REVOKED));
    static final File DIR = new File("target/nssdb").getAbsoluteFile();
    private static boolean made;

    private TestDatabase() {
    }

    static synchronized String dir() throws Exception {
        if (!made) {
            make();
            made = true;
        }
        return DIR.getPath();
    }

    /** A JSignNS on the test database, with its password set. */
    static JSignNS open() throws Exception {
        JSignNS ns = new JSignNS();
        ns.initialize(dir());
        ns.setDBPassword(PASSWORD);
        return ns;
    }

    /** The listing's entry for a nickname. */
    static CertDetails listed(String nickName) throws Exception {
        for (Object o : open().listCertificates()) {
            if (((CertDetails) o).nickName.equals(nickName)) {
                return (CertDetails) o;
            }
        }
        throw new AssertionError(nickName + " is not listed");
    }

    /** A JSignNS on the test database whose signing certificate is the one with that nickname. */
    static JSignNS signer(String nickName) throws Exception {
        CertDetails cd = listed(nickName);
        JSignNS ns = open();
        ns.setSigningCertificateParam(cd.issuerDN, cd.serialNo);
        return ns;
    }

    /** A fresh JSignNS that has loaded the signature, as a reader of it would. */
    static JSignNS load(String signature) throws Exception {
        JSignNS ns = open();
        ns.updateSignature(signature);
        return ns;
    }

    /** The message of the JSignNSException that the call throws. */
    static String fails(Call call) throws Exception {
        try {
            call.run();
        } catch (JSignNSException expected) {
            return expected.getMessage();
        }
        throw new AssertionError("no JSignNSException");
    }

    interface Call {
        void run() throws Exception;
    }

    /** The certificate as the database holds it, read with certutil. */
    static X509Certificate certificate(String nickName) throws Exception {
        byte[] der = run(null, "certutil", "-L", "-d", dir(), "-n", nickName, "-r");
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static void make() throws Exception {
        run(null, "rm", "-rf", DIR.getPath());
        DIR.mkdirs();
        String pw = write("password", PASSWORD.getBytes("UTF-8"));
        byte[] noise = new byte[64];
        new SecureRandom().nextBytes(noise);
        String z = write("noise", noise);
        String d = DIR.getPath();
        run(null, "certutil", "-N", "-d", d, "-f", pw);
        // -2 asks whether this is a CA, its path length and criticality.
        run("y\n\ny\n", "certutil", "-S", "-d", d, "-f", pw, "-z", z, "-n", CA, "-s", "CN=Test CA,O=Security Tests,C=US",
                "-x", "-t", "CT,C,C", "-m", "1", "-v", "24", "-2");
        List<String> signers = Arrays.asList(ONE, TWO, REVOKED);
        for (int i = 0; i < signers.size(); i++) {
            run(null, "certutil", "-S", "-d", d, "-f", pw, "-z", z, "-n", signers.get(i), "-s",
                    "CN=" + signers.get(i) + ",O=Security Tests,C=US", "-c", CA, "-t", ",,", "-m", String.valueOf(i + 2), "-v", "24");
        }
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        String hourAgo = time.format(new Date(System.currentTimeMillis() - 3600 * 1000L));
        String crl = "update=" + hourAgo + "\nnextupdate=" + time.format(new Date(System.currentTimeMillis() + 30 * 86400 * 1000L))
                + "\naddcert " + (signers.indexOf(REVOKED) + 2) + " " + hourAgo + "\n";
        run(null, "crlutil", "-G", "-d", d, "-f", pw, "-n", CA, "-c", write("crl-script", crl.getBytes("UTF-8")));
    }

    private static String write(String name, byte[] content) throws Exception {
        File f = new File(DIR, name);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        return f.getPath();
    }

    private static byte[] run(String input, String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (OutputStream in = p.getOutputStream()) {
            if (input != null) {
                in.write(input.getBytes("UTF-8"));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream s = p.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        if (p.waitFor() != 0) {
            throw new IllegalStateException(Arrays.toString(command) + " failed: " + out);
        }
        return out.toByteArray();
    }
}
