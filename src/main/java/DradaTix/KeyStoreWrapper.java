/*
 * Wraps a KeyStoreEngine, gives it defaults at construction and exposes certificate and key
 * settings. Checked DriverExceptions are rethrown as unchecked DriverRuntimeException. The engine
 * reports back to this object, which forwards log and progress callbacks to an optional listener.
 * setPassphrase, setSubject, setIssuer and setStoreTypeCode change the certificate the engine
 * currently holds, so a later reset or setKeyInfo replaces those changes.
 */
package DradaTix;

public class KeyStoreWrapper implements KeyStoreListener {

	private KeyStoreEngine engine = null;
	/**
	 * Optional; callbacks are dropped when it is null.
	 */
	private KeyStoreListener listener = null;

	public KeyStoreWrapper() {
		this(null);
	}

	public KeyStoreWrapper(KeyStoreListener listener) {
		this(listener, null);
	}

	/**
	 * owner defaults to this wrapper. The initializing flag is raised while defaults are applied
	 * and lowered once they are in place. The defaults are inactive, flags 2, empty data, key and
	 * file names, and all booleans off.
	 */
	public KeyStoreWrapper(KeyStoreListener listener, Object owner) {
		this.listener = listener;
		try {
			engine = new KeyStoreEngine(this, owner == null ? this : owner);
			engine.initializing = true;
			engine.setActive(false);
			engine.setFlags(2);
			engine.setInputData(new byte[0]);
			engine.setOutputData(new byte[0]);
			engine.setInputFile("");
			engine.setKeyBytes(new byte[0]);
			engine.setOutputFile("");
			engine.setOverwrite(false);
			engine.setIncludeCertificate(false);
			engine.setStrict(false);
			engine.setDetached(false);
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
		engine.initializing = false;
	}

	/**
	 * Replaces the engine's certificate with an empty Certificate.
	 */
	public void reset() {
		try {
			engine.setCertificate(new Certificate());
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	public void setKeyInfo(int storeType, String storeLocation, String storePassword, String subject) {
		try {
			engine.setCertificate(new Certificate(storeType, storeLocation, storePassword, subject));
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	/**
	 * Same as setKeyInfo, with an extra options string passed to the Certificate.
	 */
	public void setKeyInfoExtended(int storeType, String storeLocation, String storePassword, String subject,
			String extOptions) {
		try {
			engine.setCertificate(new Certificate(storeType, storeLocation, storePassword, subject, extOptions));
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	public void setPassphrase(String passphrase) {
		try {
			// getBytes uses the JVM's default charset, so the bytes of a non-ASCII passphrase
			// depend on the runtime; a null passphrase throws NullPointerException.
			engine.getCertificate().setPassword(passphrase.getBytes());
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	public void setSubject(String subject) {
		try {
			engine.getCertificate().setSubject(subject);
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	public void setStoreTypeCode(int storeType) {
		try {
			engine.getCertificate().setStoreType(storeType);
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	/**
	 * Maps a store type name, compared without case, to its numeric code: USER is 0, MACHINE 1, on
	 * up to PKCS11 at 23, and AUTO is 99. A null or unrecognised name throws, and it is wrapped as
	 * DriverRuntimeException like any error from setStoreTypeCode.
	 */
	public void setStoreType(String storeType) {
		try {
			if (storeType == null) {
				throw (new DriverException("The Enum string value can't be null."));
			} else if (storeType.equalsIgnoreCase("USER")) {
				setStoreTypeCode(0);
			} else if (storeType.equalsIgnoreCase("MACHINE")) {
				setStoreTypeCode(1);
			} else if (storeType.equalsIgnoreCase("PFXFILE")) {
				setStoreTypeCode(2);
			} else if (storeType.equalsIgnoreCase("PFXBLOB")) {
				setStoreTypeCode(3);
			} else if (storeType.equalsIgnoreCase("JKSFILE")) {
				setStoreTypeCode(4);
			} else if (storeType.equalsIgnoreCase("JKSBLOB")) {
				setStoreTypeCode(5);
			} else if (storeType.equalsIgnoreCase("PEMKEY_FILE")) {
				setStoreTypeCode(6);
			} else if (storeType.equalsIgnoreCase("PEMKEY_BLOB")) {
				setStoreTypeCode(7);
			} else if (storeType.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
				setStoreTypeCode(8);
			} else if (storeType.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
				setStoreTypeCode(9);
			} else if (storeType.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
				setStoreTypeCode(10);
			} else if (storeType.equalsIgnoreCase("P7BFILE")) {
				setStoreTypeCode(11);
			} else if (storeType.equalsIgnoreCase("P7BBLOB")) {
				setStoreTypeCode(12);
			} else if (storeType.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
				setStoreTypeCode(13);
			} else if (storeType.equalsIgnoreCase("PPKFILE")) {
				setStoreTypeCode(14);
			} else if (storeType.equalsIgnoreCase("PPKBLOB")) {
				setStoreTypeCode(15);
			} else if (storeType.equalsIgnoreCase("XMLFILE")) {
				setStoreTypeCode(16);
			} else if (storeType.equalsIgnoreCase("XMLBLOB")) {
				setStoreTypeCode(17);
			} else if (storeType.equalsIgnoreCase("JWKFILE")) {
				setStoreTypeCode(18);
			} else if (storeType.equalsIgnoreCase("JWKBLOB")) {
				setStoreTypeCode(19);
			} else if (storeType.equalsIgnoreCase("SECURITY_KEY")) {
				setStoreTypeCode(20);
			} else if (storeType.equalsIgnoreCase("BCFKSFILE")) {
				setStoreTypeCode(21);
			} else if (storeType.equalsIgnoreCase("BCFKSBLOB")) {
				setStoreTypeCode(22);
			} else if (storeType.equalsIgnoreCase("PKCS11")) {
				setStoreTypeCode(23);
			} else if (storeType.equalsIgnoreCase("AUTO")) {
				setStoreTypeCode(99);
			} else {
				throw (new DriverException("The Enum string value '" + storeType + "' is invalid."));
			}
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	public String getSubject() {
		return engine.getCertificate().getSubject();
	}

	public void setIssuer(String issuer) {
		try {
			engine.getCertificate().setIssuer(issuer);
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	public void setFlags(int flags) {
		try {
			engine.setFlags(flags);
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	public byte[] getKeyData() {
		return engine.getKeyData();
	}

	/**
	 * The string is turned into key bytes by StringUtils.decodeBytes before it reaches the engine.
	 */
	public void setEncodedKey(String base64PrivateKey) {
		try {
			engine.setKeyBytes(StringUtils.decodeBytes(base64PrivateKey));
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	public String getAttribute(String attributeName) {
		try {
			return engine.getAttribute(attributeName);
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	public void clear() {
		try {
			engine.clear();
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	/**
	 * Engine callbacks arrive here and are passed on unchanged when a listener exists.
	 */
	@Override
	public void onLog(int level, String message) {
		if (listener != null)
			listener.onLog(level, message);
	}

	@Override
	public void onProgress(long count, int total) {
		if (listener != null)
			listener.onProgress(count, total);
	}
}
