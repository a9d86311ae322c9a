/*
 * Stand-in for the contactless reader device and its native library libClscrflJNI.so, neither
 * of which can be had here. It implements every native method of ru.ixleria.clscrfl.Clscrfl
 * over a simulated reader with one USB interface, 0, and a Mifare Classic 1K card laid on it.
 * The card on the reader is the UID in hex, 4 or 7 bytes, on the first line of the text file
 * named by the environment variable CLSCRFL_FIELD; no variable, no file or an empty one means no
 * card. Sound and light can't be had either, so Beep and Led print what the reader would do.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

// The simulated reader's own version and serial bytes
static const unsigned char readerVersion[6] = { 0x01, 0x02, 0x00, 0x10, 0x03, 0x07 };
static const unsigned char readerSerial[4] = { 0x12, 0x34, 0x56, 0x78 };

// Bits of the state returned by GetState
#define STATE_OPENED 1
#define STATE_RADIO_ON 2
#define STATE_CARD_SELECTED 4

#define KEY_RECORDS 32
#define SECTORS 16
#define MIFARE_TAG_A 0x60
#define MIFARE_TAG_B 0x61

// Every failure returns this general code; the inner code, kept for GetLastInternalError, tells
// the cause once the reader is opened.
#define GENERAL_ERROR -1
enum InnerError
{
	ERR_NONE,
	ERR_NO_INTERFACE,
	ERR_NOT_OPENED,
	ERR_RADIO_OFF,
	ERR_NO_CARD,
	ERR_BAD_KEY_INDEX,
	ERR_BAD_TAG,
	ERR_BAD_KEY,
	ERR_WRONG_UID,
	ERR_BAD_SECTOR,
	ERR_AUTH_FAILED,
	ERR_NOT_AUTHENTICATED,
	ERR_BAD_BLOCK,
	ERR_BAD_DATA,
	ERR_READ_ONLY_BLOCK
};
static const char *errorReasons[] =
{
	"no error",
	"no such interface",
	"the interface is not opened",
	"the radio is off",
	"no card answers",
	"the key record is not 0..31",
	"the tag is neither key A (0x60) nor key B (0x61)",
	"the key is not 6 bytes",
	"the UID is not the selected card's",
	"the sector is not 0..15",
	"authentication failed",
	"the sector is not authenticated",
	"the block is not 0..3",
	"the data is not 16 bytes",
	"block 0 of sector 0 is read only"
};

// The verbose flag is not passed a handle, so it is one for all readers.
static jboolean verbose = JNI_FALSE;

typedef struct
{
	int opened;
	int radioOn;
	int selected;
	// -1 while no sector is authenticated
	int authSector;
	int lastError;
	// Key A at [record][0], key B at [record][1]
	unsigned char keys[KEY_RECORDS][2][6];
	// The last card activated; uidLength is 0 before the first one
	unsigned char uid[7];
	int uidLength;
	unsigned char memory[SECTORS][4][16];
} Reader;

static int fail(Reader *reader, int cause)
{
	// A reader that is not opened was never asked, so it leaves no inner code.
	reader->lastError = cause == ERR_NOT_OPENED ? ERR_NONE : cause;
	if(verbose)
	{
		printf("ClscrflJNI: %s\n", errorReasons[cause]);
		fflush(stdout);
	}
	return GENERAL_ERROR;
}

// Fails unless the interface is opened; the calls below start with it.
#define CHECK_OPENED(reader) if(!(reader)->opened) return fail(reader, ERR_NOT_OPENED)

/*
 * Builds a holder such as Clscrfl.ReaderVersion. The holders are inner classes, so their
 * constructor takes the Clscrfl instance. A failure sets the general code and the inner one that
 * fail keeps.
 */
static jobject newHolder(JNIEnv *env, jobject self, Reader *reader, const char *className, int cause)
{
	jclass holderClass = (*env)->FindClass(env, className);
	jmethodID constructor = (*env)->GetMethodID(env, holderClass, "<init>", "(Lru/ixleria/clscrfl/Clscrfl;)V");
	jobject holder = (*env)->NewObject(env, holderClass, constructor, self);
	if(cause != ERR_NONE)
	{
		(*env)->SetIntField(env, holder, (*env)->GetFieldID(env, holderClass, "generalError", "I"), fail(reader, cause));
		(*env)->SetIntField(env, holder, (*env)->GetFieldID(env, holderClass, "innerError", "I"), reader->lastError);
	}
	return holder;
}

static void setBytes(JNIEnv *env, jobject holder, const char *field, const unsigned char *bytes, int length)
{
	jbyteArray array = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *)bytes);
	(*env)->SetObjectField(env, holder, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, holder), field, "[B"), array);
}

// Copies a Java array that must hold exactly length bytes; null or another length gives 0.
static int getBytes(JNIEnv *env, jbyteArray array, unsigned char *bytes, int length)
{
	if(array == NULL || (*env)->GetArrayLength(env, array) != length)
		return 0;
	(*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *)bytes);
	return 1;
}

static unsigned char atqOf(int uidLength)
{
	return uidLength == 4 ? 0x04 : 0x44;
}

// Card memory in transport state: the manufacturer block, default keys in every trailer, zeros
static void freshCard(Reader *reader, const unsigned char *uid, int uidLength)
{
	static const unsigned char trailer[16] = { 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x07, 0x80, 0x69, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };
	unsigned char *block0 = reader->memory[0][0];
	int i = uidLength;

	memset(reader->memory, 0, sizeof(reader->memory));
	memcpy(reader->uid, uid, uidLength);
	reader->uidLength = uidLength;
	memcpy(block0, uid, uidLength);
	if(uidLength == 4)
		block0[i++] = uid[0] ^ uid[1] ^ uid[2] ^ uid[3];
	block0[i++] = 0x08;
	block0[i++] = 0x00;
	block0[i] = atqOf(uidLength);
	for(int sector = 0; sector < SECTORS; sector++)
		memcpy(reader->memory[sector][3], trailer, 16);
}

// Reads the card from the CLSCRFL_FIELD file and selects it; 0 when no card is there.
static int activateCard(Reader *reader)
{
	const char *path = getenv("CLSCRFL_FIELD");
	FILE *file = path != NULL ? fopen(path, "r") : NULL;
	char line[64] = "";
	unsigned char uid[7];

	if(file == NULL)
		return 0;
	if(fgets(line, sizeof(line), file) == NULL)
		line[0] = 0;
	fclose(file);

	int digits = strspn(line, "0123456789ABCDEFabcdef");
	if(digits != 8 && digits != 14)
		return 0;
	for(int i = 0; i < digits / 2; i++)
		sscanf(line + 2 * i, "%2hhx", &uid[i]);
	// Another card gets fresh memory; the same one keeps what was written to it.
	if(digits / 2 != reader->uidLength || memcmp(uid, reader->uid, digits / 2) != 0)
		freshCard(reader, uid, digits / 2);
	reader->selected = 1;
	return 1;
}

JNIEXPORT void JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniSetVerboseOutput(JNIEnv *env, jobject self, jboolean verboseOutput)
{
	verbose = verboseOutput;
}

JNIEXPORT jlong JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniCreateReader(JNIEnv *env, jobject self)
{
	Reader *reader = calloc(1, sizeof(Reader));
	if(reader != NULL)
		reader->authSector = -1;
	return (jlong)(intptr_t)reader;
}

JNIEXPORT void JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniDestroyReader(JNIEnv *env, jobject self, jlong refReader)
{
	free((Reader *)(intptr_t)refReader);
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniOpenUSB(JNIEnv *env, jobject self, jlong refReader, jint usbNumInterface)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	if(usbNumInterface != 0)
		return fail(reader, ERR_NO_INTERFACE);
	reader->opened = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniClose(JNIEnv *env, jobject self, jlong refReader)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	CHECK_OPENED(reader);
	reader->opened = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniGetLastInternalError(JNIEnv *env, jobject self, jlong refReader)
{
	return ((Reader *)(intptr_t)refReader)->lastError;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniGetState(JNIEnv *env, jobject self, jlong refReader)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	CHECK_OPENED(reader);
	return STATE_OPENED | (reader->radioOn ? STATE_RADIO_ON : 0) | (reader->selected ? STATE_CARD_SELECTED : 0);
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniRadioChipPowerUp(JNIEnv *env, jobject self, jlong refReader)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	CHECK_OPENED(reader);
	reader->radioOn = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniRadioChipPowerDown(JNIEnv *env, jobject self, jlong refReader)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	CHECK_OPENED(reader);
	// Without the field the card loses power, and with it its selection and authentication.
	reader->radioOn = 0;
	reader->selected = 0;
	reader->authSector = -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniResetRadioField(JNIEnv *env, jobject self, jlong refReader, jint msAfterReset)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	CHECK_OPENED(reader);
	reader->selected = 0;
	reader->authSector = -1;
	if(msAfterReset > 0)
		usleep(msAfterReset * 1000);
	return 0;
}

JNIEXPORT jobject JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniGetVersion(JNIEnv *env, jobject self, jlong refReader)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	jobject holder = newHolder(env, self, reader, "ru/ixleria/clscrfl/Clscrfl$ReaderVersion", reader->opened ? ERR_NONE : ERR_NOT_OPENED);
	if(reader->opened)
		setBytes(env, holder, "version", readerVersion, sizeof(readerVersion));
	return holder;
}

JNIEXPORT jobject JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniGetSerial(JNIEnv *env, jobject self, jlong refReader)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	jobject holder = newHolder(env, self, reader, "ru/ixleria/clscrfl/Clscrfl$ReaderSerial", reader->opened ? ERR_NONE : ERR_NOT_OPENED);
	if(reader->opened)
		setBytes(env, holder, "serial", readerSerial, sizeof(readerSerial));
	return holder;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniBeep(JNIEnv *env, jobject self, jlong refReader, jint frequency)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	CHECK_OPENED(reader);
	printf("ClscrflJNI: the reader beeps, frequency %d\n", frequency);
	fflush(stdout);
	return 0;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniLed(JNIEnv *env, jobject self, jlong refReader, jint preColor, jint duration, jint postColor)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	CHECK_OPENED(reader);
	printf("ClscrflJNI: the LED shows color %d for %d ms, then color %d\n", preColor, duration, postColor);
	fflush(stdout);
	return 0;
}

JNIEXPORT jobject JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniActivateIdleA(JNIEnv *env, jobject self, jlong refReader)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	int cause = !reader->opened ? ERR_NOT_OPENED : !reader->radioOn ? ERR_RADIO_OFF : !activateCard(reader) ? ERR_NO_CARD : ERR_NONE;
	jobject holder = newHolder(env, self, reader, "ru/ixleria/clscrfl/Clscrfl$ISO14443ACard", cause);
	if(cause == ERR_NONE)
	{
		unsigned char atq[2] = { 0x00, atqOf(reader->uidLength) };
		setBytes(env, holder, "UID", reader->uid, reader->uidLength);
		setBytes(env, holder, "ATQ", atq, 2);
		(*env)->SetByteField(env, holder, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, holder), "SAK", "B"), 0x08);
	}
	return holder;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniMifareClassicLoadKey(JNIEnv *env, jobject self, jlong refReader, jint keyIndex, jint mifareTag, jbyteArray key)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	unsigned char bytes[6];
	CHECK_OPENED(reader);
	if(keyIndex < 0 || keyIndex >= KEY_RECORDS)
		return fail(reader, ERR_BAD_KEY_INDEX);
	if(mifareTag != MIFARE_TAG_A && mifareTag != MIFARE_TAG_B)
		return fail(reader, ERR_BAD_TAG);
	if(!getBytes(env, key, bytes, 6))
		return fail(reader, ERR_BAD_KEY);
	memcpy(reader->keys[keyIndex][mifareTag - MIFARE_TAG_A], bytes, 6);
	return 0;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniMifareClassicAuthenticate(JNIEnv *env, jobject self, jlong refReader, jint sectorIndex, jint keyIndex, jint mifareTag, jbyteArray uid)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	unsigned char bytes[7];
	CHECK_OPENED(reader);
	// Any failure below leaves no sector authenticated.
	reader->authSector = -1;
	if(!reader->selected)
		return fail(reader, ERR_NO_CARD);
	if(!getBytes(env, uid, bytes, reader->uidLength) || memcmp(bytes, reader->uid, reader->uidLength) != 0)
		return fail(reader, ERR_WRONG_UID);
	if(sectorIndex < 0 || sectorIndex >= SECTORS)
		return fail(reader, ERR_BAD_SECTOR);
	if(keyIndex < 0 || keyIndex >= KEY_RECORDS)
		return fail(reader, ERR_BAD_KEY_INDEX);
	if(mifareTag != MIFARE_TAG_A && mifareTag != MIFARE_TAG_B)
		return fail(reader, ERR_BAD_TAG);
	// The sector trailer holds key A in bytes 0-5 and key B in bytes 10-15.
	if(memcmp(reader->keys[keyIndex][mifareTag - MIFARE_TAG_A], reader->memory[sectorIndex][3] + (mifareTag == MIFARE_TAG_A ? 0 : 10), 6) != 0)
		return fail(reader, ERR_AUTH_FAILED);
	reader->authSector = sectorIndex;
	return 0;
}

// The cause that stops a read or write of the block, ERR_NONE when there is none
static int blockAccess(Reader *reader, jint sectorIndex, jint blockIndex)
{
	if(!reader->opened)
		return ERR_NOT_OPENED;
	if(reader->authSector < 0 || sectorIndex != reader->authSector)
		return ERR_NOT_AUTHENTICATED;
	if(blockIndex < 0 || blockIndex > 3)
		return ERR_BAD_BLOCK;
	return ERR_NONE;
}

JNIEXPORT jobject JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniMifareClassicRead(JNIEnv *env, jobject self, jlong refReader, jint sectorIndex, jint blockIndex)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	int cause = blockAccess(reader, sectorIndex, blockIndex);
	jobject holder = newHolder(env, self, reader, "ru/ixleria/clscrfl/Clscrfl$MifareBlock", cause);
	if(cause == ERR_NONE)
		setBytes(env, holder, "data", reader->memory[sectorIndex][blockIndex], 16);
	return holder;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniMifareClassicWrite(JNIEnv *env, jobject self, jlong refReader, jint sectorIndex, jint blockIndex, jbyteArray data)
{
	Reader *reader = (Reader *)(intptr_t)refReader;
	unsigned char bytes[16];
	int cause = blockAccess(reader, sectorIndex, blockIndex);
	if(cause != ERR_NONE)
		return fail(reader, cause);
	if(!getBytes(env, data, bytes, 16))
		return fail(reader, ERR_BAD_DATA);
	if(sectorIndex == 0 && blockIndex == 0)
		return fail(reader, ERR_READ_ONLY_BLOCK);
	memcpy(reader->memory[sectorIndex][blockIndex], bytes, 16);
	return 0;
}
