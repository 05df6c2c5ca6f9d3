package DradaTix;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Mac;

/**
 * Expected layout: salt, a 2-byte password verifier, the encrypted data, then a 10-byte
 * authentication code. The length passed in must cover all of it, header and footer included.
 */
public class DecryptingInputStream extends InputStream {

	/**
	 * The salt read from the start of the stream. It is used to
	 * derive the keys for the data.
	 */
	byte[] salt = null;
	/**
	 * Password verifier read after the salt.
	 */
	byte[] passwordVerifier = new byte[2];
	byte[] aesKey = null;
	byte[] hmacKey = null;
	/**
	 * The wrapped input stream.
	 */
	InputStream source;
	/**
	 * The cipher used to decrypt the input stream.
	 */
	AesCipher cipher = null;
	/**
	 * The key parameters for the given encryption strength.
	 */
	AesStrength keyParams = null;
	/**
	 * The internal buffer that contains decrypted data.
	 */
	byte[] buffer = new byte[16000];
	/**
	 * The current read position of the buffer.
	 */
	int bufferReadPos = 0;
	/**
	 * The current write position of the buffer.
	 */
	int bufferWritePos = 0;
	/**
	 * Marks whether the last block has been reached in this decrypted stream.
	 */
	boolean lastBlockReached = false;
	/**
	 * The number of bytes of data in this stream.
	 */
	long dataLength = 0;
	/**
	 * The number of bytes read thus far.
	 */
	long bytesRead = 0;
	
	byte[] footer = null;
	Mac authenticator = null;
	
	public DecryptingInputStream(InputStream in, byte[] key, int encryptionStrength, long length, Pbkdf2KeyDeriver pbkdf) throws IOException, DriverException{
		try {
			this.source = in;
			this.footer = new byte[10];
			keyParams = new AesStrength(encryptionStrength);
			salt = new byte[keyParams.getSaltLength()];
			in.readNBytes(salt, 0, keyParams.getSaltLength());
			in.readNBytes(passwordVerifier, 0, 2);
			
			//Generate the secondary keys from the passed in key and salt
			pbkdf.deriveKeys(key, salt, keyParams);
			aesKey = pbkdf.getAesKey();
			hmacKey = pbkdf.getHmacKey();
			
			// A wrong key is caught by the verifier before any data is read, and raises error 105.
			if(!CodecUtil.bytesEqual(pbkdf.getPasswordVerifier(), passwordVerifier)){
				throw new DriverException(105, "The password is missing or incorrect.");
			}
			
			cipher = new AesCipher(aesKey);
			authenticator = MacUtil.create("hmacsha1");
			MacUtil.init(authenticator, hmacKey);
			authenticator.reset();
		} catch (CryptoException e) {
			throw new DriverException(199, "Error creating keys.");
		}
		
		this.dataLength = length;
		// Header bytes count as read so bytesRead tracks the position in the whole stream, e.g. a
		// 16-byte salt starts it at 18.
		this.bytesRead = salt.length + 2;
	}
	
	/**
	 * Rounds up to a multiple, e.g. roundUp(1030, 16) = 1040.
	 */
	private int roundUp(int value, int toAlign){
		return ((value + (toAlign - 1)) / toAlign) * toAlign;
	}
	
	private int fillBuffer(int atLeast) throws IOException{
		// The whole buffer has been consumed.
		if(bufferReadPos == buffer.length){
			// Start refilling at the beginning of the buffer.
			bufferReadPos = bufferWritePos = 0;
		}
		
		final int mark = bufferWritePos;
		final int unreadBufferBytes = bufferWritePos - bufferReadPos;
		// There is still enough unread bytes in the buffer; return.
		if(unreadBufferBytes >= atLeast){
			return atLeast;
		}
		if(lastBlockReached){
			if(unreadBufferBytes > 0){
				// The number of available bytes.
				return unreadBufferBytes;
			}else{
				return -1;
			}
		}
		
		// The number of bytes to read from the underlying stream in order to satisfy atLeast.
		int readLen = 0;
		boolean lastBlock = false;
		
		// When the buffer is full but unread bytes remain, readLen stays 0 and only those bytes
		// are returned.
		if(bufferWritePos < buffer.length){
			// Read 1024 bytes by default.
			readLen = 1024;
			// Read more when more is requested.
			if(atLeast > readLen + unreadBufferBytes){
				// Round up to the nearest multiple of the cipher block size.
				readLen = roundUp(atLeast - unreadBufferBytes,
								cipher.getBlockSize());
					
			}
			
			if(readLen > (buffer.length - bufferWritePos)){
				// Must be able to fit in the available buffer space.
				readLen = buffer.length - bufferWritePos;
			}
			
			// If we've run off the end of the data stream.		
			if(bytesRead + unreadBufferBytes + 0x0a + readLen >= dataLength){
				// Stops 10 bytes short of dataLength so the footer is never read as data. For
				// example, with dataLength 1000, 18 bytes read and nothing buffered: 18 + 10 +
				// 1024 >= 1000, so readLen = 972 and this is the last block.
				readLen = (int)(dataLength - unreadBufferBytes - 0x0a - bytesRead);
				lastBlock = true;
			}
		}
		
		// source.read may return fewer bytes than asked; the loop continues until exactly readLen
		// bytes arrive, and EOF before that fails.
		while(readLen > 0){
			int read = source.read(buffer, bufferWritePos, readLen);
			if(read == -1){
				throw new IOException("Unexpected EOF; AES footer not found.");
			}
			// Subtract the bytes read.
			readLen -= read;
			// Increase the write position.
			bufferWritePos += read;
		}
		int end = bufferWritePos;
		int alignedEnd = mark + (end - mark);
		
		if(lastBlock){
			lastBlockReached = true;
		
			// Aligned end must indicate a multiple of block size
			alignedEnd = mark + roundUp(end - mark, cipher.getBlockSize());
			
			// Read the AES footer.
			int extra = 0;
			// The footer follows the data directly; EOF inside it fails.
			for(int i = 0; i < 0x0a; i ++ ){
				extra = source.read();
				if(extra == -1)
					throw new IOException("Unexpected end of AES data: could not read footer.");
				footer [ i ] = (byte) extra;
			}
		}
		
		try{
			// The code covers the bytes as read, before decryption, so this update must stay ahead
			// of cipher.decrypt.
			authenticator.update(buffer, mark, end - mark);
			
			if(lastBlock){
				// Compare the authentication code with the footer.
				authenticator.update(Constants.EMPTY_BYTES, 0, 0);
				byte[] hmac = MacUtil.doFinal(authenticator);
				// Only the first 10 bytes of the HMAC-SHA1 result are compared with the footer.
				for(int i = 0; i < footer.length; i ++ ){
					if(footer[i] != hmac[i]){
						throw new IOException("Authentication code mismatch in AES block.");
					}
				}
			}
		}catch(Exception e){
			throw new IOException(StringUtils.getErrorMessage(e));
		}
		
		cipher.decrypt(buffer, mark, alignedEnd - mark);
		
		// Return the number of available bytes, at most atLeast.
		int ret = bufferWritePos - bufferReadPos;
		if(ret >= atLeast){
			ret = atLeast;
		}
		
		return ret;
	}
	
	@Override
	public int read() throws IOException{
		// Make sure at least one byte is available.
		if(fillBuffer(1) == -1){
			return -1;
		}
		
		// Avoid reading the footer as data.
		if(bytesRead + 0xa == dataLength){
			return -1;
		}
		
		// Return the next byte.
		bytesRead += 1;
		return buffer[bufferReadPos++] & 0xff;
	}
	
	@Override
	public int read(byte[] buf, int offset, int length) throws IOException{
		if(length == 0)
			return 0;
		// Returns between 1 and length bytes, or -1. Fewer than length is normal near the buffer
		// end and at the last block.
		int numBytes = fillBuffer(length);
		if(numBytes == -1)
			return -1;
		
		// Return the bytes
		System.arraycopy(buffer, bufferReadPos, buf, offset, numBytes);
		bufferReadPos += numBytes;
		bytesRead += numBytes;
		return numBytes;
	}
}
