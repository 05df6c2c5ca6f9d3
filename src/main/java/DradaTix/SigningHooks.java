package DradaTix;

/** Tells the signing listener (at log level 3) how the SignedData is coming along. */
final class SigningHooks {
  private SigningHooks() {
  }

  static void notifyPrepared(SigningListener l, String prefix, ResultChunkEncoder signedData) {
    // Counts the signers already in signerInfos, so call this once they are added.
    log(l, "Signed data prepared with " + signedData.signerInfos.items.size() + " signer(s)", prefix);
  }

  static void notifyReady(SigningListener l, String prefix, ResultChunkEncoder signedData) {
    log(l, "Signed data ready", prefix);
  }

  /**
   * Stays silent when the listener is null, logging is off or its level is under 3.
   */
  private static void log(SigningListener l, String message, String prefix) {
    if (l != null && l.isLoggingEnabled() && l.getLogLevel() >= 3)
      l.log(3, message, prefix);
  }
}
