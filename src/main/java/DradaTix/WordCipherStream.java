package DradaTix;

/**
 * WordCipherStream encrypts or decrypts 8-byte blocks using a key expanded
 * into words.
 */
class WordCipherStream extends BlockCipherStream
{
	private int[] keyWords;

	/**
	 * Creates a new WordCipherStream using the provided key and
	 * an initialisation vector.
	 */
	WordCipherStream(byte[] key, byte[] iv, int mode,
		int h1, int h2)
	{
		super(iv, 8, 8, mode, h1, h2);
		// The key is expanded once per stream, and every block reuses it.
		keyWords = WordCipher.expandKey(key);
		chained = true;
		padded = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		// Modes 3 and 4 encrypt. Every other mode decrypts.
		if (this.mode == 4 || this.mode == 3)
		{
			WordCipher.encryptBlock(this.block, this.keyWords);
		}
		else
		{
			WordCipher.decryptBlock(this.block, this.keyWords);
		}
	}
}
