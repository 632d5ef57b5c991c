import com.tcs.jns.CertDetails;
import com.tcs.jns.JSignNS;

/**
 * How the library is used: opens a certificate database, lists its certificates, signs a file
 * with the certificate chosen by issuer DN and serial number, then loads the signature and checks
 * it. From the project's folder, after mvn test or mvn package:
 *
 * java -Djava.library.path=target -cp target/classes examples/SignFile.java FOLDER PASSWORD FILE ISSUER_DN SERIAL
 */
public class SignFile {
    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: SignFile <database folder> <password> <file> <issuer DN> <serial number>");
            System.exit(2);
        }
        JSignNS ns = new JSignNS();
        ns.initialize(args[0]);
        ns.setDBPassword(args[1]);
        for (Object o : ns.listCertificates()) {
            CertDetails cd = (CertDetails) o;
            System.out.println(cd.nickName + ": serial " + cd.serialNo + ", subject " + cd.subjectDN + ", issuer "
                    + cd.issuerDN + ", expires " + cd.expiryDate);
        }
        ns.setSigningCertificateParam(args[3], args[4]);
        ns.updateDataFile(args[2]);
        String signature = ns.sign();

        JSignNS reader = new JSignNS();
        reader.initialize(args[0]);
        reader.setDBPassword(args[1]);
        reader.updateSignature(signature);
        System.out.println("signers: " + reader.getSignerCount());
        // Both checks throw JSignNSException when they fail.
        System.out.println("signature verifies: " + reader.verifySignature(0));
        reader.setRevocationCheck(1);
        System.out.println("signer certificate verifies (CRLs checked): " + reader.verifySignerCertificate(0));
        System.out.println("signed at: " + reader.getSignedTime(0));
        System.out.println("signer: " + reader.getSignerDetails(0, JSignNS.SUBJECT_DN));
    }
}
