/*
 * Holds one SSL socket factory with the trust-all flag and certificate it was made for, so a
 * caller can reuse it when both match.
 */
package DradaTix;

import javax.net.ssl.SSLSocketFactory;

class SslSocketFactoryCache
{

    public SslSocketFactoryCache()
    {
        socketFactory = null;
        config = null;
        trustAll = false;
    }

    public SSLSocketFactory getSocketFactory()
    {
        return socketFactory;
    }

    public boolean matches(boolean trustAll, Certificate config)
    {   
        boolean matches = false;
        // The certificate is compared by reference, so a distinct but equal Certificate does not
        // match; with no factory stored, nothing matches.
        if(socketFactory != null)
            if(this.trustAll == trustAll && this.config == config)
                matches = true;
            else
                matches = false;
        return matches;
    }

    public void set(SSLSocketFactory factory, boolean trustAll, Certificate config)
        throws CloneNotSupportedException
    {
        socketFactory = factory;
        this.trustAll = trustAll;
        this.config = config;
    }

    private SSLSocketFactory socketFactory;
    private Certificate config;
    private boolean trustAll;
}
