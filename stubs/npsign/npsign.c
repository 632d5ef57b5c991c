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
#include <pk11pub.h>
#include <secerr.h>
#include <prerror.h>
#include <prtime.h>

static char *openDir;              /* the database now open, or NULL */
static PRErrorCode lastError;      /* what GetErrorMessage(0) reports */
static CERTCertList *listing;      /* the certificates that GetNoOfCertsInDB counted */
static CERTCertListNode *nextCert; /* the one GetCertificateDetailsFromDB fills next */

#define METHOD(type, name) JNIEXPORT type JNICALL Java_com_tcs_jns_JSignNSWrapper_##name

/* Records NSS's error code for the caller's status field and for GetErrorMessage(0). */
static void record(JNIEnv *env, jobject self)
{
    jfieldID status = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "status", "I");
    lastError = PORT_GetError() ? PORT_GetError() : SEC_ERROR_LIBRARY_FAILURE;
    (*env)->SetIntField(env, self, status, lastError);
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
    const char *message = PR_ErrorToString(code != 0 ? code : lastError, PR_LANGUAGE_I_DEFAULT);
    return (*env)->NewStringUTF(env, message);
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
            PORT_Free(openDir);
            openDir = NULL;
            NSS_Shutdown();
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
