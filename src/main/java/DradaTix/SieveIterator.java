package DradaTix;

import java.math.BigInteger;

public class SieveIterator
{
  public SieveIterator(BigInteger from, BigInteger to, BigInteger step)
  throws ArithmeticException
  {
    primes = new int[3511];
    m_From = from;
    m_To = to;
    m_Step = step;
    currentIndex = 0;
    initPrimes();
    initSieve();
  }

  /**
   * Fills primes[] with 1 followed by the odd primes up to 32719.
   * Candidates are only tested against the first primes found (at most 54 of them).
   */
  void initPrimes()
  {
    int primesLen = 1;
    int i = 0;
    // modInverse modulo 1 is 0, so this entry never marks anything.
    primes[i++] = 1;
    for(int testCandidate = 3; testCandidate <= 32719; testCandidate += 2) {
      int j;
      for(j = 1; j < primesLen; j++)
        if(testCandidate % primes[j] == 0)
          break;
      if(j == primesLen) {
        primes[i] = testCandidate;
        // Candidates are tested against primes[1..53]. These reach 251, and 251² = 63001 exceeds
        // 32719, which is enough.
        primesLen = 54 < i ? 54 : i;
        i++;
      }
    }
  }
  /**
   * Returns the next value whose sieve entry is not marked. When the current block is used up,
   * the sieve is rebuilt for the next block.
   * @return the next value, or null once past the upper bound.
   */
  public BigInteger next()
  throws ArithmeticException
  {
    for(int i = currentIndex; i < sieve.length; i++)
      if(!sieve[i])
        break;
      else
        currentIndex = i+1;
    if(currentIndex == sieve.length) {
      // For example, from 100 with step 2 and a full 32768-entry block, the next block starts at
      // 100 + 65536.
      m_From = m_From.add(m_Step.multiply(BigInteger.valueOf(sieve.length)));
      if(m_From.compareTo(m_To) > 0)
        return null;
      currentIndex = 0;
      initSieve();
      // Recurses once for each exhausted block.
      return next();
    }
    else {
      currentIndex++;
      return m_From.add(m_Step.multiply(BigInteger.valueOf(currentIndex-1)));
    }
  }
  /**
   * Builds the sieve for the block starting at m_From (at most 32768 entries) and
   * marks the entries that are multiples of the primes in primes[].
   */
  void initSieve()
  throws ArithmeticException
  {
    if(m_Step.equals(BigInteger.ZERO))
      throw new ArithmeticException("m_Step should not be ZERO.");
    // For example, from 1 to 100 with step 3 gives 99/3 + 1 = 34 entries.
    int tableSize = m_To.subtract(m_From).divide(m_Step).add(BigInteger.ONE).min(BigInteger.valueOf(32768)).intValue();
    sieve = new boolean[tableSize < 32768 ? tableSize : 32768];
    for(int i = 0; i < primes.length; i++) {
      BigInteger currentStart = m_From;
      // Throws ArithmeticException unless m_Step shares no factor with any of these primes.
      BigInteger m_ModInverse = m_Step.modInverse(BigInteger.valueOf(primes[i]));
      markMultiples(sieve, primes[i], currentStart, m_Step, m_ModInverse.intValue());
    }

  }
  /**
   * Marks every entry of the table whose value is a multiple of prime, except the prime itself.
   */
  void markMultiples(boolean table[], int prime, BigInteger currentStart, BigInteger m_Step, int m_ModInverse)
  {
    if(m_ModInverse > 0) {
      BigInteger bigPrime = BigInteger.valueOf(prime);
      // Solves from + k·step ≡ 0 (mod prime). For example, from 10, step 1 and prime 3 gives k =
      // 2, the value 12.
      int firstIndex = (prime - currentStart.mod(bigPrime).intValue()) * m_ModInverse % prime;
      // When the block starts within 32 bits and the first hit is the prime itself, skip one step
      // so the prime stays unmarked.
      if((currentStart.bitLength() + 31) / 32 <= 1 && currentStart.add(m_Step.multiply(BigInteger.valueOf(firstIndex))).intValue() == prime)
        firstIndex += prime;
      for(int k = firstIndex; k < sieve.length; k += prime)
        table[k] = true;
    }
  }

  private int[] primes;
  /**
   * First value of the current block.
   */
  private BigInteger m_From;
  private BigInteger m_To;
  /**
   * Difference between consecutive values.
   */
  private BigInteger m_Step;
  /**
   * Index of the next candidate in the sieve.
   */
  private int currentIndex;
  /**
   * Entries set to true are filtered out.
   */
  private boolean[] sieve;

}
