/*
 * Holds a CipherEngine, forwarding update, process, finish and getOutput to it, plus flags, a
 * finished marker and a counter; initCipher or wrapCipher must run first because every forwarding
 * call dereferences cipher.
 */
package DradaTix;

class CipherHolder {

   public CipherEngine
   	cipher;

   private int
   	flags;
   private boolean
   	finished = false;
   private long
   	nextCounter = 0L;


   public void initCipher(int mode) throws Exception {
      cipher = CipherEngine.forMode(mode);
  } // method initCipher

  public void wrapCipher(CipherEngine cipher) throws Exception {
     // Keeps the result of duplicate(), not the engine passed in.
     this.cipher = cipher.duplicate();
   } // method wrapCipher


  public int getFlags()  { return flags; }

  public void setFlags(int flags)  { this.flags = flags; }

   public void reset() {
      finished = false;
      nextCounter = 0L;
    } // method reset

  public boolean isFinished() { return finished; }

  /**
   * Post-increment: the first call after construction or reset returns 0, then 1, 2 and so on.
   */
  public long nextValue() { return nextCounter++; }

  public void update(byte[] bytes) throws CryptoException {
     cipher.update(bytes);
  } // method update

   public void process(byte[] input, byte[] output) {
      cipher.process(input, output);
   } // method process

   public void finish(byte[] flags) {
      cipher.finish(flags);
  } // method finish

   public byte[] getOutput() { return cipher.getResult(); }

} // class CipherHolder
