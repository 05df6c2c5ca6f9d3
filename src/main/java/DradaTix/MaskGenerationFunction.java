package DradaTix;

/** MGF1 with its hash algorithm as parameters. */
class MaskGenerationFunction extends AlgorithmIdentifier {
  AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier();

  MaskGenerationFunction() {
    oid = "1.2.840.113549.1.1.8";
    parameters = hashAlgorithm;
  }
}
