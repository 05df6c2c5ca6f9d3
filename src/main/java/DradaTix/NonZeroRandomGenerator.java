package DradaTix;

import java.security.SecureRandom;

/*
    Fills buffers with non-zero random bytes.
    It fills the buffer with random values, then swaps every 0 byte with a non-zero byte from the end of the buffer.
    Any zeros left at the end are replaced with values from a recursively filled padding buffer.
*/
public class NonZeroRandomGenerator extends ByteSink
{
    private byte [] seed = null;
    private String algorithm = ""; // Algorithm name
    private boolean useNonce = false; // Use the NONCEANDIV generator under BCFIPS
    private SecureRandom random = null;

    public NonZeroRandomGenerator()
    {
        this(false, "", null);
    }

    public NonZeroRandomGenerator(boolean useNonce, String algorithm, byte [] seed)
    {
        // A null algorithm is stored as empty so createRandom can call equals and length on it.
        this.useNonce = useNonce;
        this.seed = seed;
        if (algorithm == null) 
        {
            algorithm = "";
        }
        this.algorithm = algorithm;
    }

     /*
        Fill the buffer with random bytes
    */
    public void fillRandom(byte [] result)
    {
        // Creates the generator once, lazily, under the lock.
        synchronized (this) 
        {
            if (random == null) 
            {
                random = createRandom();
            }
        }
        random.nextBytes(result);
    }

    /*
        Replace all the zeros with non-zero values.  If necessary, add more
        random values at the end to replace any zeros at the end.
    */
    @Override
    public void write(byte [] originalResult)
    {
        // Null or empty buffers are left as they are.
        if (originalResult == null || originalResult.length == 0)
        {
            return;   			
        }

        fillRandom(originalResult);

        // Zeros are swapped with non-zero bytes taken from the end. Once a swap or break happens,
        // every byte from end onward is zero.
        int end = originalResult.length - 1;
        for (int i = 0; i < originalResult.length; i++) 
        {
            if (originalResult[i] == 0) 
            {
                while (end > i && originalResult[end] == 0)
                {
                    end--;
                }
                if (end > i) 
                {
                    originalResult[i] = originalResult[end];
                    originalResult[end] = 0;
                } 
                else 
                {
                    break;						
                }
            }
        }
        // For example, [5,0,7,0]: the 7 moves to index 1, end stops at 2, and the last two bytes
        // are replaced from a padding of length 2.
        if (end != originalResult.length - 1 || originalResult[end] == 0) 
        {
            // The padding is never longer than the input and is filled by this same method, so it
            // holds no zeros.
            byte[] padding = new byte[(originalResult.length - end)];
            write(padding);
            System.arraycopy(padding, 0, originalResult, end, padding.length);
        }

    }

    private SecureRandom createRandom()
    {
    	SecureRandom theRandom = null;
        try 
        {
            // BCFIPS selects a provider generator. Any other non-empty name ignores its value and
            // tries the listed algorithms in order, failing only if the last one fails. An empty
            // name uses the default SecureRandom.
            if (algorithm.equals("BCFIPS")) 
            {
                if (useNonce) 
                {
                    theRandom = SecureRandom.getInstance("NONCEANDIV", "BCFIPS");
                } 
                else 
                {
                    theRandom = SecureRandom.getInstance("DEFAULT", "BCFIPS");
                }
            } 
            else if (algorithm.length() > 0) 
            {
                String[] algorithms = {
                    "NativePRNGNonBlocking", "Windows-PRNG", "SHA1PRNG"
                };
                for (int i = 0; i < algorithms.length; i++) 
                {
                    try 
                    {
                        theRandom = SecureRandom.getInstance(algorithms[i]);
                        break;
                    } catch (Exception e) 
                    {
                        if (i == algorithms.length - 1) 
                        {
                            throw new DriverException(e);
                        }
                    }
                }
            } 
            else 
            {
                theRandom = new SecureRandom();
            }
            if (theRandom == null) 
            {
                throw new DriverException("Cannot create SecureRandom.");
            }
            // A seed is applied only when non-empty.
            if (seed != null && seed.length > 0) 
            {
                theRandom.setSeed(seed);
            }
            return theRandom;
        } 
        catch (Exception e)
        {
            throw new DriverException(e);
        }

    }
}
