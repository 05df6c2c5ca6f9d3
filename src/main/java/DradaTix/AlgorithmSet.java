/*
 * A SET OF whose members are read as AlgorithmIdentifier elements.
 */
package DradaTix;

/** SET OF AlgorithmIdentifier. */
class AlgorithmSet extends SequenceBase {
  @Override
  protected Asn1Element createElement() {
    return new AlgorithmIdentifier();
  }
}
