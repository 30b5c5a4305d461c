package com.sec.android.safe;

import pcloud.codec.CipherRegistry;

public class SecSecureFileTransferClientUnitJNI {
	private static String LIB_NAME;
	private static SecSecureFileTransferClientUnitJNI mSecSecureDataTransferUnitJNI;

	// Counters used only by the opaque checks below; they do not affect the loaded library.
	public static int modulus;
    public static int multiplier;
	public static int increment;
	public static int checkValue;

	static {
		LIB_NAME = "\u00f3\u0105\u0103\u00e6\u0109\u010c\u0105\u00e3\u010c\u0109\u0105\u010e\u0114\u00f5\u010e\u0109\u0114";
		SecSecureFileTransferClientUnitJNI.modulus = 2;
		SecSecureFileTransferClientUnitJNI.multiplier = 76;
		SecSecureFileTransferClientUnitJNI.increment = 1;

		int product = (SecSecureFileTransferClientUnitJNI.multiplier + SecSecureFileTransferClientUnitJNI.increment) * SecSecureFileTransferClientUnitJNI.multiplier;

		if (SecSecureFileTransferClientUnitJNI.multiplier * (SecSecureFileTransferClientUnitJNI.increment + SecSecureFileTransferClientUnitJNI.multiplier) % SecSecureFileTransferClientUnitJNI.modulus != 0) {
			SecSecureFileTransferClientUnitJNI.multiplier = SecSecureFileTransferClientUnitJNI.getStepThirty();
			
			SecSecureFileTransferClientUnitJNI.checkValue = SecSecureFileTransferClientUnitJNI.getStepThirty();
		}
		
		if (product % SecSecureFileTransferClientUnitJNI.modulus != SecSecureFileTransferClientUnitJNI.checkValue) {
			SecSecureFileTransferClientUnitJNI.multiplier = SecSecureFileTransferClientUnitJNI.getStepThirty();
			
			SecSecureFileTransferClientUnitJNI.checkValue = 20;
		}

		LIB_NAME = CipherRegistry.decryptWithKey(LIB_NAME, 'U', '\u00f5', '\u0002');
	
		if ((SecSecureFileTransferClientUnitJNI.multiplier + SecSecureFileTransferClientUnitJNI.increment) * SecSecureFileTransferClientUnitJNI.multiplier % SecSecureFileTransferClientUnitJNI.modulus != SecSecureFileTransferClientUnitJNI.checkValue) {
			SecSecureFileTransferClientUnitJNI.multiplier = 57;
			
			SecSecureFileTransferClientUnitJNI.checkValue = SecSecureFileTransferClientUnitJNI.getStepThirty();
		}

	mSecSecureDataTransferUnitJNI = null;
	System.loadLibrary(CipherRegistry.decryptWithIndex("\ufee1\ufef3\ufef1\ufed4\ufef7\ufefa\ufef3\ufed1\ufefa\ufef7\ufef3\ufefc\uff02\ufee3\ufefc\ufef7\uff02", '\u00b9', '\u0007'));
	}

	private SecSecureFileTransferClientUnitJNI() {
		if((SecSecureFileTransferClientUnitJNI.multiplier * (SecSecureFileTransferClientUnitJNI.increment + SecSecureFileTransferClientUnitJNI.multiplier)) %SecSecureFileTransferClientUnitJNI.modulus != 0) {
			SecSecureFileTransferClientUnitJNI.multiplier = 66;
			
			SecSecureFileTransferClientUnitJNI.checkValue = 26;
		}

	}

	public static int getStepOne() {
		return 1;
	}

	public static int getStepThirty() {
		return 30;
	}

	public static int getStepTwo() {
		return 2;
	}

	public synchronized static SecSecureFileTransferClientUnitJNI getInstance() {
		if(SecSecureFileTransferClientUnitJNI.multiplier * (SecSecureFileTransferClientUnitJNI.increment + SecSecureFileTransferClientUnitJNI.multiplier) % SecSecureFileTransferClientUnitJNI.modulus != 0) {
			if((SecSecureFileTransferClientUnitJNI.multiplier + SecSecureFileTransferClientUnitJNI.increment) * SecSecureFileTransferClientUnitJNI.multiplier  % SecSecureFileTransferClientUnitJNI.modulus != SecSecureFileTransferClientUnitJNI.checkValue){
			if((SecSecureFileTransferClientUnitJNI.multiplier + SecSecureFileTransferClientUnitJNI.increment) * SecSecureFileTransferClientUnitJNI.multiplier  % SecSecureFileTransferClientUnitJNI.modulus != SecSecureFileTransferClientUnitJNI.checkValue){
				SecSecureFileTransferClientUnitJNI.multiplier = SecSecureFileTransferClientUnitJNI.getStepThirty();
				
				SecSecureFileTransferClientUnitJNI.checkValue = SecSecureFileTransferClientUnitJNI.getStepThirty();
			}
			SecSecureFileTransferClientUnitJNI.multiplier = 11;
			
			SecSecureFileTransferClientUnitJNI.checkValue = SecSecureFileTransferClientUnitJNI.getStepThirty();
			}
			SecSecureFileTransferClientUnitJNI.multiplier = 72;
			
			SecSecureFileTransferClientUnitJNI.checkValue = SecSecureFileTransferClientUnitJNI.getStepThirty();
		}
		
			if(mSecSecureDataTransferUnitJNI == null) {
				mSecSecureDataTransferUnitJNI = new SecSecureFileTransferClientUnitJNI();
			}
		return mSecSecureDataTransferUnitJNI;
	}

	public native byte[] DecryptData(String sessionId, byte[] data,
			int length);

	public native int DecryptSecureData(String sessionId, String source, String destination);

	public native byte[] EncryptData(String sessionId, byte[] data,
			int length);

	public native int EncryptSecureData(String sessionId, String source, String destination);

	public native int SPCCreateSecureSession(String sessionId,
			String peerId, int type);

	public native byte[] SPCGenerateInitialSetup(int type, int version,
			String sessionId);

	public native byte[] SPCGeneratorAckMsg(String sessionId, int status);

	public native byte[] SPCGeneratorRecordMsg(byte[] data,
			int length, String sessionId);

	public native byte[] SPCGeneratorServerAck(int status,
			String sessionId);

	public native byte[] SPCGeneratorServerHello(int type, int version,
			int status, String sessionId, String peerId);

	public native byte[] SPCGeneratorTokenReq(byte[] data,
			int length, String sessionId);

	public native byte[] SPCGeneratorTokenValidationReq(byte[] data, int length, String sessionId);

	public native boolean SPCIsTokenExist(String sessionId);

	public native int SPCParseAckMsg(byte[] message, int length,
			String sessionId);

	public native int SPCParseClientAck(int type,
			byte[] message, int length, String sessionId);

	public native int SPCParseClientHello(int type,
			byte[] message, int length, String sessionId);

	public native byte[] SPCParseRecordMsg(byte[] message,
			int length, String sessionId);

	public native int SPCStoreToken(byte[] token, int length,
			String sessionId);

	public native int SPCTerminateSecureSession(String sessionId);
}
