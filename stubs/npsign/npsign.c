/*
 * A working replacement of the native npsign library that com.tcs.jns.JSignNSWrapper loads: the
 * wrapper's native methods, written over NSS (Debian's libnss3-dev). It is not the original
 * library. What each method does is read off its Java callers.
 *
 * On failure a method returns its failure value and records NSS's error code in the calling
 * wrapper's status field; GetErrorMessage turns a code into NSS's text.
 */
#include <jni.h>
#include <string.h>

#include <nss.h>
#include <nssutil.h>
#include <cert.h>
#include <cms.h>
#include <keyhi.h>
#include <pk11pub.h>
#include <secasn1.h>
#include <base64.h>
#include <nssb64.h>
#include <sechash.h>
#include <secerr.h>
#include <prerror.h>
#include <prtime.h>

static char *openDir;              /* the database now open, or NULL */
static PRErrorCode lastError;      /* what GetErrorMessage(0) reports */
static CERTCertList *listing;      /* the certificates that GetNoOfCertsInDB counted */
static CERTCertListNode *nextCert; /* the one GetCertificateDetailsFromDB fills next */

#define METHOD(type, name) JNIEXPORT type JNICALL Java_com_tcs_jns_JSignNSWrapper_##name

/* Records an error code for the caller's status field and for GetErrorMessage(0); 0 says that a
 * null result is no error (a signature without comments, say). */
static void recordCode(JNIEnv *env, jobject self, PRErrorCode code)
{
    jfieldID status = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "status", "I");
    lastError = code;
    (*env)->SetIntField(env, self, status, code);
}

/* Records NSS's error code. */
static void record(JNIEnv *env, jobject self)
{
    recordCode(env, self, PORT_GetError() ? PORT_GetError() : SEC_ERROR_LIBRARY_FAILURE);
}

/* A copy of a Java string in the pool, or NULL for null. */
static char *text(JNIEnv *env, PLArenaPool *pool, jstring s)
{
    const char *chars;
    char *copy;
    if (s == NULL)
        return NULL;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    copy = PORT_ArenaStrdup(pool, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* The key database's password, handed to NSS's password callback as its argument. */
static char *password(PK11SlotInfo *slot, PRBool retry, void *arg)
{
    return (!retry && arg != NULL) ? PORT_Strdup((char *)arg) : NULL;
}

/* Time as text that java.util.Date(String) parses, in GMT. */
static jstring timeText(JNIEnv *env, PRTime time)
{
    PRExplodedTime exploded;
    char buf[64];
    PR_ExplodeTime(time, PR_GMTParameters, &exploded);
    PR_FormatTimeUSEnglish(buf, sizeof buf, "%a, %d %b %Y %H:%M:%S GMT", &exploded);
    return (*env)->NewStringUTF(env, buf);
}

/* The serial number as hexadecimal digits of its DER bytes: the form listing and lookup share. */
static jstring serialText(JNIEnv *env, CERTCertificate *cert)
{
    char *hex = CERT_Hexify(&cert->serialNumber, 0);
    jstring s = (*env)->NewStringUTF(env, hex);
    PORT_Free(hex);
    return s;
}

static void setField(JNIEnv *env, jobject obj, const char *name, jstring value)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
    (*env)->SetObjectField(env, obj, field, value);
}

METHOD(jstring, GetErrorMessage)(JNIEnv *env, jobject self, jint code)
{
    if (code == 0)
        code = lastError;
    return (*env)->NewStringUTF(env, code != 0 ? PR_ErrorToString(code, PR_LANGUAGE_I_DEFAULT) : "");
}

METHOD(jint, NSSetCertDir)(JNIEnv *env, jobject self, jstring dir)
{
    PLArenaPool *pool = PORT_NewArena(1024);
    char *path = text(env, pool, dir);
    jint ok = 1;

    NSS_InitializePRErrorTable();
    if (openDir == NULL || strcmp(openDir, path) != 0) {
        if (listing != NULL)
            CERT_DestroyCertList(listing);
        listing = NULL;
        if (openDir != NULL) {
            if (NSS_Shutdown() != SECSuccess) {
                record(env, self);
                PORT_FreeArena(pool, PR_FALSE);
                return 0;
            }
            PORT_Free(openDir);
            openDir = NULL;
        }
        if (NSS_Initialize(path, "", "", SECMOD_DB, NSS_INIT_READONLY | NSS_INIT_NOROOTINIT) == SECSuccess) {
            openDir = PORT_Strdup(path);
            PK11_SetPasswordFunc(password);
        } else {
            record(env, self);
            ok = 0;
        }
    }
    PORT_FreeArena(pool, PR_FALSE);
    return ok;
}

METHOD(jint, GetNoOfCertsInDB)(JNIEnv *env, jobject self, jstring pw)
{
    PLArenaPool *pool = PORT_NewArena(1024);
    CERTCertListNode *node;
    jint count = 0;

    if (listing != NULL)
        CERT_DestroyCertList(listing);
    listing = PK11_ListCerts(PK11CertListUnique, text(env, pool, pw));
    if (listing != NULL) {
        for (node = CERT_LIST_HEAD(listing); !CERT_LIST_END(node, listing); node = CERT_LIST_NEXT(node))
            count++;
        nextCert = CERT_LIST_HEAD(listing);
    }
    if (count == 0) {
        PORT_SetError(SEC_ERROR_UNKNOWN_CERT);
        record(env, self);
    }
    PORT_FreeArena(pool, PR_FALSE);
    return count;
}

METHOD(jint, GetCertificateDetailsFromDB)(JNIEnv *env, jobject self, jobject details, jstring pw)
{
    CERTCertificate *cert;
    PRTime notBefore, notAfter;

    if (listing == NULL || CERT_LIST_END(nextCert, listing)) {
        PORT_SetError(SEC_ERROR_UNKNOWN_CERT);
        record(env, self);
        return 0;
    }
    cert = nextCert->cert;
    nextCert = CERT_LIST_NEXT(nextCert);
    CERT_GetCertTimes(cert, &notBefore, &notAfter);
    setField(env, details, "nickName", (*env)->NewStringUTF(env, cert->nickname ? cert->nickname : ""));
    setField(env, details, "serialNo", serialText(env, cert));
    setField(env, details, "issuerDN", (*env)->NewStringUTF(env, cert->issuerName));
    setField(env, details, "subjectDN", (*env)->NewStringUTF(env, cert->subjectName));
    setField(env, details, "expiryDate", timeText(env, notAfter));
    return 1;
}

/* A copy of the first length bytes of a Java array in the pool; empty for null. */
static SECItem bytes(JNIEnv *env, PLArenaPool *pool, jbyteArray data, jint length)
{
    SECItem item = { siBuffer, NULL, 0 };
    if (data != NULL && length > 0 && length <= (*env)->GetArrayLength(env, data)) {
        item.data = PORT_ArenaAlloc(pool, length);
        item.len = length;
        (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *)item.data);
    }
    return item;
}

/* DER as one line of base64. */
static jstring base64(JNIEnv *env, SECItem *der)
{
    char *b64 = BTOA_DataToAscii(der->data, der->len);
    char *in, *out;
    jstring s;
    if (b64 == NULL)
        return NULL;
    for (in = out = b64; *in; in++)
        if (*in != '\r' && *in != '\n')
            *out++ = *in;
    *out = '\0';
    s = (*env)->NewStringUTF(env, b64);
    PORT_Free(b64);
    return s;
}

/* Logs in to the key database again with this password, so that a wrong one always fails. */
static SECStatus login(const char *pw)
{
    PK11SlotInfo *slot = PK11_GetInternalKeySlot();
    SECStatus rv = SECSuccess;
    if (PK11_NeedLogin(slot)) {
        PK11_Logout(slot);
        rv = PK11_CheckUserPassword(slot, pw != NULL ? pw : "");
    }
    PK11_FreeSlot(slot);
    return rv;
}

/* The database's certificate with that issuer DN and serial number, whose private key the password
 * reaches; NULL with NSS's error set otherwise. */
static CERTCertificate *signingCert(JNIEnv *env, PLArenaPool *pool, jstring issuerDN, jstring serialNo, char *pw)
{
    char *serial = text(env, pool, serialNo);
    CERTName *issuer = CERT_AsciiToName(text(env, pool, issuerDN));
    CERTCertificate *found = NULL;
    CERTCertList *certs;
    CERTCertListNode *node;
    SECKEYPrivateKey *key;
    char *hex;

    if (issuer == NULL || login(pw) != SECSuccess || (certs = PK11_ListCerts(PK11CertListUnique, pw)) == NULL) {
        if (issuer != NULL)
            CERT_DestroyName(issuer);
        return NULL;
    }
    for (node = CERT_LIST_HEAD(certs); found == NULL && !CERT_LIST_END(node, certs); node = CERT_LIST_NEXT(node)) {
        hex = CERT_Hexify(&node->cert->serialNumber, 0);
        if (PORT_Strcasecmp(hex, serial) == 0 && CERT_CompareName(&node->cert->issuer, issuer) == SECEqual)
            found = CERT_DupCertificate(node->cert);
        PORT_Free(hex);
    }
    CERT_DestroyCertList(certs);
    CERT_DestroyName(issuer);
    if (found == NULL) {
        PORT_SetError(SEC_ERROR_UNKNOWN_CERT);
    } else if ((key = PK11_FindKeyByAnyCert(found, pw)) == NULL) {
        CERT_DestroyCertificate(found);
        found = NULL;
    } else {
        SECKEY_DestroyPrivateKey(key);
    }
    return found;
}

/* The comments go in a PKCS #9 signingDescription attribute (1.2.840.113549.1.9.13) as a
 * UTF8String; the document name in an RFC 2634 contentHints attribute (1.2.840.113549.1.9.16.2.4)
 * as its contentDescription. */
typedef struct {
    SECItem text;
    SECItem contentType;
} TextValue;

typedef struct {
    SECItem type;
    const SEC_ASN1Template *value;
} TextAttribute;

static const SEC_ASN1Template signingDescriptionTemplate[] = {
    { SEC_ASN1_UTF8_STRING, offsetof(TextValue, text), NULL, sizeof(TextValue) },
    { 0 }
};
static const SEC_ASN1Template contentHintsTemplate[] = {
    { SEC_ASN1_SEQUENCE, 0, NULL, sizeof(TextValue) },
    { SEC_ASN1_UTF8_STRING | SEC_ASN1_OPTIONAL, offsetof(TextValue, text) },
    { SEC_ASN1_OBJECT_ID, offsetof(TextValue, contentType) },
    { 0 }
};
static unsigned char signingDescriptionOid[] = { 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x09, 0x0d };
static unsigned char contentHintsOid[] = { 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x09, 0x10, 0x02, 0x04 };
static const TextAttribute COMMENTS = { { siDEROID, signingDescriptionOid, sizeof signingDescriptionOid },
                                        signingDescriptionTemplate };
static const TextAttribute DOC_NAME = { { siDEROID, contentHintsOid, sizeof contentHintsOid }, contentHintsTemplate };

/* Adds a signed attribute that holds value; nothing when value is NULL. */
static SECStatus addText(NSSCMSMessage *cmsg, NSSCMSSignerInfo *si, const TextAttribute *kind, const char *value)
{
    PLArenaPool *pool = cmsg->poolp;
    TextValue v = { { siBuffer, (unsigned char *)value, value != NULL ? strlen(value) : 0 },
                    SECOID_FindOIDByTag(SEC_OID_PKCS7_DATA)->oid };
    NSSCMSAttribute *attr, **attrs;
    int n = 0;

    if (value == NULL)
        return SECSuccess;
    attr = PORT_ArenaZNew(pool, NSSCMSAttribute);
    attr->type = kind->type;
    attr->values = PORT_ArenaZNewArray(pool, SECItem *, 2);
    attr->values[0] = SEC_ASN1EncodeItem(pool, NULL, &v, kind->value);
    attr->encoded = PR_TRUE;
    if (attr->values[0] == NULL)
        return SECFailure;
    /* NSS does not export NSS_CMSSignerInfo_AddAuthAttr: the array grows here, in the same pool. */
    while (si->authAttr != NULL && si->authAttr[n] != NULL)
        n++;
    attrs = PORT_ArenaZNewArray(pool, NSSCMSAttribute *, n + 2);
    if (n > 0)
        memcpy(attrs, si->authAttr, n * sizeof *attrs);
    attrs[n] = attr;
    si->authAttr = attrs;
    return SECSuccess;
}

/* A SignedData by cert over content, content left out when detached, as DER in the pool. */
static SECItem *signDER(PLArenaPool *pool, CERTCertificate *cert, SECItem *content, PRBool detached,
                        const char *comments, const char *docName, char *pw)
{
    NSSCMSMessage *cmsg = NSS_CMSMessage_Create(NULL);
    NSSCMSSignedData *sigd = NSS_CMSSignedData_Create(cmsg);
    NSSCMSSignerInfo *si = NSS_CMSSignerInfo_Create(cmsg, cert, SEC_OID_SHA256);
    NSSCMSEncoderContext *ecx;
    SECItem *der = NULL;

    if (sigd != NULL && si != NULL &&
        NSS_CMSContentInfo_SetContent_SignedData(cmsg, NSS_CMSMessage_GetContentInfo(cmsg), sigd) == SECSuccess &&
        NSS_CMSContentInfo_SetContent_Data(cmsg, NSS_CMSSignedData_GetContentInfo(sigd), NULL, detached) == SECSuccess &&
        NSS_CMSSignerInfo_IncludeCerts(si, NSSCMSCM_CertChainWithRoot, certUsageEmailSigner) == SECSuccess &&
        NSS_CMSSignerInfo_AddSigningTime(si, PR_Now()) == SECSuccess &&
        addText(cmsg, si, &COMMENTS, comments) == SECSuccess && addText(cmsg, si, &DOC_NAME, docName) == SECSuccess &&
        NSS_CMSSignedData_AddSignerInfo(sigd, si) == SECSuccess &&
        (ecx = NSS_CMSEncoder_Start(cmsg, NULL, NULL, der = SECITEM_AllocItem(pool, NULL, 0), pool,
                                    password, pw, NULL, NULL, NULL, NULL)) != NULL) {
        if (NSS_CMSEncoder_Update(ecx, (const char *)content->data, content->len) != SECSuccess) {
            NSS_CMSEncoder_Cancel(ecx);
            der = NULL;
        } else if (NSS_CMSEncoder_Finish(ecx) != SECSuccess) {
            der = NULL;
        }
    } else {
        der = NULL;
    }
    NSS_CMSMessage_Destroy(cmsg);
    return der;
}

METHOD(jint, NSSetSigningCertificateParam)(JNIEnv *env, jobject self, jstring issuerDN, jstring serialNo,
                                           jstring pw, jint statusCode)
{
    PLArenaPool *pool = PORT_NewArena(1024);
    CERTCertificate *cert = signingCert(env, pool, issuerDN, serialNo, text(env, pool, pw));
    if (cert == NULL)
        record(env, self);
    else
        CERT_DestroyCertificate(cert);
    PORT_FreeArena(pool, PR_FALSE);
    return cert != NULL;
}

METHOD(jstring, NSSign)(JNIEnv *env, jobject self, jstring issuerDN, jstring serialNo, jbyteArray data, jint length,
                        jint detached, jstring comments, jstring docName, jstring pw, jint statusCode)
{
    PLArenaPool *pool = PORT_NewArena(4096);
    char *pass = text(env, pool, pw);
    CERTCertificate *cert = signingCert(env, pool, issuerDN, serialNo, pass);
    SECItem content = bytes(env, pool, data, length);
    SECItem *der = NULL;
    jstring signature = NULL;

    if (cert != NULL)
        der = signDER(pool, cert, &content, detached == 1, text(env, pool, comments), text(env, pool, docName), pass);
    if (der != NULL)
        signature = base64(env, der);
    if (signature == NULL)
        record(env, self);
    if (cert != NULL)
        CERT_DestroyCertificate(cert);
    PORT_FreeArena(pool, PR_FALSE);
    return signature;
}

/* A decoded signature: the message, its SignedData, and the pool that both calls use. */
typedef struct {
    PLArenaPool *pool;
    NSSCMSMessage *cmsg;
    SECItem *der;
    NSSCMSSignedData *sigd; /* NULL, with NSS's error set, when the text is no SignedData */
} Signature;

static void openSignature(JNIEnv *env, Signature *s, jstring b64)
{
    char *ascii;
    NSSCMSContentInfo *cinfo;

    s->pool = PORT_NewArena(4096);
    s->cmsg = NULL;
    s->sigd = NULL;
    ascii = text(env, s->pool, b64);
    s->der = ascii != NULL ? NSSBase64_DecodeBuffer(s->pool, NULL, ascii, strlen(ascii)) : NULL;
    if (s->der != NULL)
        s->cmsg = NSS_CMSMessage_CreateFromDER(s->der, NULL, NULL, password, NULL, NULL, NULL);
    if (s->cmsg == NULL)
        return;
    cinfo = NSS_CMSMessage_ContentLevel(s->cmsg, 0);
    if (NSS_CMSContentInfo_GetContentTypeTag(cinfo) == SEC_OID_PKCS7_SIGNED_DATA) {
        s->sigd = NSS_CMSContentInfo_GetContent(cinfo);
        NSS_CMSSignedData_ImportCerts(s->sigd, CERT_GetDefaultCertDB(), certUsageEmailSigner, PR_FALSE);
    } else {
        PORT_SetError(SEC_ERROR_BAD_DER);
    }
}

static void closeSignature(Signature *s)
{
    if (s->cmsg != NULL)
        NSS_CMSMessage_Destroy(s->cmsg);
    PORT_FreeArena(s->pool, PR_FALSE);
}

/* The embedded content, or NULL for a detached signature. */
static SECItem *embedded(Signature *s)
{
    SECItem *content = NSS_CMSMessage_GetContent(s->cmsg);
    return content != NULL && content->data != NULL ? content : NULL;
}

/* The signer with that one-based index, with its certificate; NULL with NSS's error set otherwise. */
static NSSCMSSignerInfo *signer(Signature *s, jint index)
{
    NSSCMSSignerInfo *si;
    if (s->sigd == NULL)
        return NULL;
    if (index < 1 || index > NSS_CMSSignedData_SignerInfoCount(s->sigd)) {
        PORT_SetError(SEC_ERROR_INVALID_ARGS);
        return NULL;
    }
    si = NSS_CMSSignedData_GetSignerInfo(s->sigd, index - 1);
    return NSS_CMSSignerInfo_GetSigningCertificate(si, CERT_GetDefaultCertDB()) != NULL ? si : NULL;
}

METHOD(jint, NSUpdateSignature)(JNIEnv *env, jobject self, jstring signature)
{
    Signature s;
    jint ok;
    openSignature(env, &s, signature);
    ok = s.sigd != NULL;
    if (!ok)
        record(env, self);
    closeSignature(&s);
    return ok;
}

METHOD(jint, NSGetSignerCount)(JNIEnv *env, jobject self, jstring signature, jint statusCode)
{
    Signature s;
    jint count = 0;
    openSignature(env, &s, signature);
    if (s.sigd != NULL)
        count = NSS_CMSSignedData_SignerInfoCount(s.sigd);
    if (count <= 0)
        record(env, self);
    closeSignature(&s);
    return count;
}

METHOD(jint, NSVerifySignature)(JNIEnv *env, jobject self, jint signerIndex, jbyteArray data, jint length,
                                jstring signature, jstring pw, jint statusCode)
{
    Signature s;
    NSSCMSSignerInfo *si;
    SECItem given, *content;
    SECOidTag alg;
    unsigned char digest[HASH_LENGTH_MAX];
    SECItem digestItem = { siBuffer, digest, 0 };
    jint ok = 0;

    openSignature(env, &s, signature);
    given = bytes(env, s.pool, data, length);
    if ((si = signer(&s, signerIndex)) != NULL) {
        content = embedded(&s) != NULL ? embedded(&s) : &given;
        alg = SECOID_GetAlgorithmTag(&si->digestAlg);
        digestItem.len = HASH_ResultLenByOidTag(alg);
        if (content->data == NULL)
            PORT_SetError(SEC_ERROR_INVALID_ARGS);
        else if (PK11_HashBuf(alg, digest, content->data, content->len) == SECSuccess)
            ok = NSS_CMSSignerInfo_Verify(si, &digestItem, &s.sigd->contentInfo.contentType) == SECSuccess;
    }
    if (!ok)
        record(env, self);
    closeSignature(&s);
    return ok;
}

METHOD(jbyteArray, NSGetDecodedData)(JNIEnv *env, jobject self, jstring signature, jint statusCode)
{
    Signature s;
    SECItem *content = NULL;
    jbyteArray data = NULL;

    openSignature(env, &s, signature);
    if (s.sigd == NULL) {
        record(env, self);
    } else if ((content = embedded(&s)) == NULL) {
        recordCode(env, self, 0);
    } else {
        data = (*env)->NewByteArray(env, content->len);
        (*env)->SetByteArrayRegion(env, data, 0, content->len, (const jbyte *)content->data);
    }
    closeSignature(&s);
    return data;
}

/* The text of that signed attribute of a signer, or NULL when it has none. */
static jstring readText(JNIEnv *env, Signature *s, NSSCMSSignerInfo *si, const TextAttribute *kind)
{
    NSSCMSAttribute **attr;
    TextValue v;
    char *chars;

    for (attr = si->authAttr; attr != NULL && *attr != NULL; attr++) {
        memset(&v, 0, sizeof v);
        if (SECITEM_ItemsAreEqual(&(*attr)->type, &kind->type) && (*attr)->values != NULL &&
            (*attr)->values[0] != NULL && SEC_ASN1DecodeItem(s->pool, &v, kind->value, (*attr)->values[0]) == SECSuccess &&
            v.text.data != NULL) {
            chars = PORT_ArenaZAlloc(s->pool, v.text.len + 1);
            memcpy(chars, v.text.data, v.text.len);
            return (*env)->NewStringUTF(env, chars);
        }
    }
    return NULL;
}

METHOD(jstring, NSGetSignedTime)(JNIEnv *env, jobject self, jint signerIndex, jstring signature, jint statusCode)
{
    Signature s;
    NSSCMSSignerInfo *si;
    PRTime time;
    jstring result = NULL;

    openSignature(env, &s, signature);
    if ((si = signer(&s, signerIndex)) != NULL && NSS_CMSSignerInfo_GetSigningTime(si, &time) == SECSuccess)
        result = timeText(env, time);
    else
        record(env, self);
    closeSignature(&s);
    return result;
}

METHOD(jstring, NSGetSignerComments)(JNIEnv *env, jobject self, jint signerIndex, jstring signature, jint statusCode)
{
    Signature s;
    NSSCMSSignerInfo *si;
    jstring comments = NULL;

    openSignature(env, &s, signature);
    if ((si = signer(&s, signerIndex)) == NULL)
        record(env, self);
    else if ((comments = readText(env, &s, si, &COMMENTS)) == NULL)
        recordCode(env, self, 0);
    closeSignature(&s);
    return comments;
}

/* The document name that the first signer to give one gave. */
METHOD(jstring, NSGetSignedDocumentName)(JNIEnv *env, jobject self, jstring signature, jint statusCode)
{
    Signature s;
    jstring name = NULL;
    int i;

    openSignature(env, &s, signature);
    if (s.sigd == NULL) {
        record(env, self);
    } else {
        for (i = 0; name == NULL && i < NSS_CMSSignedData_SignerInfoCount(s.sigd); i++)
            name = readText(env, &s, NSS_CMSSignedData_GetSignerInfo(s.sigd, i), &DOC_NAME);
        if (name == NULL)
            recordCode(env, self, 0);
    }
    closeSignature(&s);
    return name;
}

METHOD(jstring, NSGetSignerCertificate)(JNIEnv *env, jobject self, jint signerIndex, jstring signature, jint statusCode)
{
    Signature s;
    NSSCMSSignerInfo *si;
    jstring cert = NULL;

    openSignature(env, &s, signature);
    if ((si = signer(&s, signerIndex)) != NULL)
        cert = base64(env, &si->cert->derCert);
    if (cert == NULL)
        record(env, self);
    closeSignature(&s);
    return cert;
}

/* The signer's subject DN (1), issuer DN (2) or serial number (3), in the listing's forms. */
METHOD(jstring, NSGetSignerDetails)(JNIEnv *env, jobject self, jint signerIndex, jint detail, jstring signature,
                                    jstring pw, jint statusCode)
{
    Signature s;
    NSSCMSSignerInfo *si;
    jstring result = NULL;

    openSignature(env, &s, signature);
    if ((si = signer(&s, signerIndex)) != NULL) {
        if (detail == 1)
            result = (*env)->NewStringUTF(env, si->cert->subjectName);
        else if (detail == 2)
            result = (*env)->NewStringUTF(env, si->cert->issuerName);
        else if (detail == 3)
            result = serialText(env, si->cert);
        else
            PORT_SetError(SEC_ERROR_INVALID_ARGS);
    }
    if (result == NULL)
        record(env, self);
    closeSignature(&s);
    return result;
}

/* A ContentInfo and a SignedData with their parts kept as they are encoded, so that a new signer
 * joins a signature without touching the old signers: NSS's CMS encoder would sign them again. */
typedef struct {
    SECItem contentType;
    SECItem content;
} RawContentInfo;

typedef struct {
    SECItem version;
    SECItem **digestAlgorithms;
    SECItem encapContentInfo;
    SECItem **certificates;
    SECItem **crls;
    SECItem **signerInfos;
} RawSignedData;

SEC_ASN1_MKSUB(SEC_AnyTemplate)
SEC_ASN1_MKSUB(SEC_SetOfAnyTemplate)

static const SEC_ASN1Template rawContentInfoTemplate[] = {
    { SEC_ASN1_SEQUENCE, 0, NULL, sizeof(RawContentInfo) },
    { SEC_ASN1_OBJECT_ID, offsetof(RawContentInfo, contentType) },
    { SEC_ASN1_EXPLICIT | SEC_ASN1_CONSTRUCTED | SEC_ASN1_CONTEXT_SPECIFIC | SEC_ASN1_XTRN | 0,
      offsetof(RawContentInfo, content), SEC_ASN1_SUB(SEC_AnyTemplate) },
    { 0 }
};
static const SEC_ASN1Template rawSignedDataTemplate[] = {
    { SEC_ASN1_SEQUENCE, 0, NULL, sizeof(RawSignedData) },
    { SEC_ASN1_ANY, offsetof(RawSignedData, version) },
    { SEC_ASN1_SET_OF | SEC_ASN1_XTRN, offsetof(RawSignedData, digestAlgorithms), SEC_ASN1_SUB(SEC_AnyTemplate) },
    { SEC_ASN1_ANY, offsetof(RawSignedData, encapContentInfo) },
    { SEC_ASN1_OPTIONAL | SEC_ASN1_CONSTRUCTED | SEC_ASN1_CONTEXT_SPECIFIC | SEC_ASN1_XTRN | 0,
      offsetof(RawSignedData, certificates), SEC_ASN1_SUB(SEC_SetOfAnyTemplate) },
    { SEC_ASN1_OPTIONAL | SEC_ASN1_CONSTRUCTED | SEC_ASN1_CONTEXT_SPECIFIC | SEC_ASN1_XTRN | 1,
      offsetof(RawSignedData, crls), SEC_ASN1_SUB(SEC_SetOfAnyTemplate) },
    { SEC_ASN1_SET_OF | SEC_ASN1_XTRN, offsetof(RawSignedData, signerInfos), SEC_ASN1_SUB(SEC_AnyTemplate) },
    { 0 }
};

/* have, then those of more that have does not hold yet (all of them with keepCopies), in order. */
static SECItem **join(PLArenaPool *pool, SECItem **have, SECItem **more, PRBool keepCopies)
{
    int n = 0, m = 0, k, i;
    SECItem **joined;

    while (have != NULL && have[n] != NULL)
        n++;
    while (more != NULL && more[m] != NULL)
        m++;
    joined = PORT_ArenaZNewArray(pool, SECItem *, n + m + 1);
    if (n > 0)
        memcpy(joined, have, n * sizeof *joined);
    for (k = n; m-- > 0; more++) {
        for (i = 0; !keepCopies && i < n && !SECITEM_ItemsAreEqual(have[i], *more); i++)
            ;
        if (keepCopies || i == n)
            joined[k++] = *more;
    }
    return joined;
}

/* Signs the signature's content (the embedded content, or data when it has none) with the new
 * signer alone, then joins that signer, its digest algorithm and its certificates to the old
 * SignedData as encoded. */
METHOD(jstring, NSCoSign)(JNIEnv *env, jobject self, jstring issuerDN, jstring serialNo, jstring signature,
                          jbyteArray data, jint length, jint detached, jstring comments, jstring docName, jstring pw,
                          jint statusCode)
{
    Signature s;
    char *pass;
    CERTCertificate *cert = NULL;
    SECItem given, *content, *added = NULL, *der = NULL;
    RawContentInfo oldInfo, newInfo;
    RawSignedData oldData, newData;
    jstring result = NULL;

    openSignature(env, &s, signature);
    pass = text(env, s.pool, pw);
    given = bytes(env, s.pool, data, length);
    content = s.sigd != NULL && embedded(&s) != NULL ? embedded(&s) : &given;
    memset(&oldInfo, 0, sizeof oldInfo);
    memset(&newInfo, 0, sizeof newInfo);
    memset(&oldData, 0, sizeof oldData);
    memset(&newData, 0, sizeof newData);
    if (s.sigd != NULL && content->data == NULL)
        PORT_SetError(SEC_ERROR_INVALID_ARGS);
    else if (s.sigd != NULL && (cert = signingCert(env, s.pool, issuerDN, serialNo, pass)) != NULL)
        added = signDER(s.pool, cert, content, PR_TRUE, text(env, s.pool, comments), text(env, s.pool, docName), pass);
    if (added != NULL &&
        SEC_ASN1DecodeItem(s.pool, &oldInfo, rawContentInfoTemplate, s.der) == SECSuccess &&
        SEC_ASN1DecodeItem(s.pool, &oldData, rawSignedDataTemplate, &oldInfo.content) == SECSuccess &&
        SEC_ASN1DecodeItem(s.pool, &newInfo, rawContentInfoTemplate, added) == SECSuccess &&
        SEC_ASN1DecodeItem(s.pool, &newData, rawSignedDataTemplate, &newInfo.content) == SECSuccess) {
        oldData.digestAlgorithms = join(s.pool, oldData.digestAlgorithms, newData.digestAlgorithms, PR_FALSE);
        oldData.certificates = join(s.pool, oldData.certificates, newData.certificates, PR_FALSE);
        oldData.signerInfos = join(s.pool, oldData.signerInfos, newData.signerInfos, PR_TRUE);
        if (SEC_ASN1EncodeItem(s.pool, &oldInfo.content, &oldData, rawSignedDataTemplate) != NULL)
            der = SEC_ASN1EncodeItem(s.pool, NULL, &oldInfo, rawContentInfoTemplate);
    }
    if (der != NULL)
        result = base64(env, der);
    if (result == NULL)
        record(env, self);
    if (cert != NULL)
        CERT_DestroyCertificate(cert);
    closeSignature(&s);
    return result;
}

/* Whether the signer's certificate is valid now and chains to a CA trusted in the database for
 * signing, with the revocation check of the level: 0 none, 1 the CRLs in the database, 2 OCSP
 * (only to a responder that a certificate names; one that names none passes), 3 both. */
METHOD(jint, NSVerifySignerCertificate)(JNIEnv *env, jobject self, jint signerIndex, jstring signature, jstring pw,
                                        jint statusCode, jint crlCheckLevel)
{
    Signature s;
    NSSCMSSignerInfo *si;
    PRUint64 methods[cert_revocation_method_count];
    CERTRevocationFlags revocation;
    CERTValInParam in[2];
    jint ok = 0;

    methods[cert_revocation_method_crl] = (crlCheckLevel & 1)
        ? CERT_REV_M_TEST_USING_THIS_METHOD | CERT_REV_M_FORBID_NETWORK_FETCHING | CERT_REV_M_IGNORE_MISSING_FRESH_INFO
        : CERT_REV_M_DO_NOT_TEST_USING_THIS_METHOD;
    methods[cert_revocation_method_ocsp] = (crlCheckLevel & 2)
        ? CERT_REV_M_TEST_USING_THIS_METHOD | CERT_REV_M_ALLOW_NETWORK_FETCHING | CERT_REV_M_IGNORE_IMPLICIT_DEFAULT_SOURCE |
              CERT_REV_M_SKIP_TEST_ON_MISSING_SOURCE | CERT_REV_M_FAIL_ON_MISSING_FRESH_INFO
        : CERT_REV_M_DO_NOT_TEST_USING_THIS_METHOD;
    memset(&revocation, 0, sizeof revocation);
    revocation.leafTests.number_of_defined_methods = cert_revocation_method_count;
    revocation.leafTests.cert_rev_flags_per_method = methods;
    revocation.chainTests = revocation.leafTests;
    in[0].type = cert_pi_revocationFlags;
    in[0].value.pointer.revocation = &revocation;
    in[1].type = cert_pi_end;

    openSignature(env, &s, signature);
    if ((si = signer(&s, signerIndex)) != NULL)
        ok = CERT_PKIXVerifyCert(si->cert, certificateUsageEmailSigner, in, NULL, text(env, s.pool, pw)) == SECSuccess;
    if (!ok)
        record(env, self);
    closeSignature(&s);
    return ok;
}
