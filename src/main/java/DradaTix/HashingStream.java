package DradaTix;

class HashingStream extends BlockCipherStream {
   private int[]
      keySchedule = new int[4];

   HashingStream(byte[] key, byte[] iv, int blockSize, int bufferLen, int remainingCapacity, int bufferSize) {
      super(iv, remainingCapacity, remainingCapacity, blockSize, bufferLen, bufferSize);
      BlockTransform.expandKey(key, keySchedule);
      this.enabled = true;
      this.active = true;
   } // constructor HashingStream
   
   @Override
   protected void processBlock() throws Exception {
      BlockTransform.encryptBlock(block, keySchedule);
   } // method processBlock
} // class HashingStream
