package DradaTix;

class HashingStream extends CipherStream {
   private int[]
      keySchedule = new int[4];

   HashingStream(byte[] key, byte[] iv, int blockSize, int bufferLen, int remainingCapacity, int bufferSize) {
      super(iv, remainingCapacity, remainingCapacity, blockSize, bufferLen, bufferSize);
      BlockTransform.expandKey(key, keySchedule);
      this.enabled = true;
      this.active = true;
   } // constructor HashingStream
   
   @Override
   protected void applyKeySchedule() throws Exception {
      BlockTransform.encryptBlock(buffer, keySchedule);
   } // method applyKeySchedule
} // class HashingStream
