/*
 * Block stream whose per-block step runs encryptBlock on the inherited block buffer, using a
 * four-int key schedule expanded once from key in the constructor.
 */
package DradaTix;

class HashingStream extends BlockCipherStream {
   private int[]
      keySchedule = new int[4];

   HashingStream(byte[] key, byte[] iv, int mode, int bufferLen, int blockSize, int bufferSize) {
      super(iv, blockSize, blockSize, mode, bufferLen, bufferSize);
      BlockTransform.expandKey(key, keySchedule);
      this.enabled = true;
      this.active = true;
   } // constructor HashingStream
   
   @Override
   protected void processBlock() throws Exception {
      BlockTransform.encryptBlock(block, keySchedule);
   } // method processBlock
} // class HashingStream
