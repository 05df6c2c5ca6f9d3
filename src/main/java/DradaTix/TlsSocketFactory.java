/*
 * SSL socket factory that delegates socket creation and then limits each new socket to the
 * configured cipher suites and TLS versions. A null delegate means the platform default factory.
 * Protocol bits are matched against TlsVersions and against what the socket supports; if none of
 * the chosen versions exist, socket creation throws.
 */
package DradaTix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class TlsSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory delegate = null;
	private String[] cipherSuites = null;
	private int protocolMask = 0;
	
	/**
	 * A null, empty or "*" cipher string leaves the socket's suites alone; otherwise suites are
	 * split on ";". A mask of 0 means no protocol limit.
	 */
	public TlsSocketFactory( String cipherSuites, int protocolMask, SSLSocketFactory delegate ){
		if( delegate==null ){
			this.delegate = (SSLSocketFactory)SSLSocketFactory.getDefault();
		} else {
			this.delegate = delegate;
		}
		if( cipherSuites!=null && cipherSuites.length()>0 && !cipherSuites.equalsIgnoreCase("*") ){
		    this.cipherSuites = cipherSuites.split(";");
		}
		this.protocolMask = protocolMask;
	}
	
	public TlsSocketFactory(){
		this( null, 0, null );
	}
	
	/**
	 * Takes versions in TlsVersions order, not in the runtime's order, keeping each one whose flag
	 * is in the mask and whose name exactly matches a supported protocol. If nothing matches it
	 * throws a DriverException instead of returning an empty array.
	 */
	public static String[] filterProtocols( int protocolMask, String[] protocols )
    {
        Vector list = new Vector();
        StringBuilder displayText = new StringBuilder();
        for( int i=0;i<TlsVersions.flags.length;i++ ){
            if( (protocolMask&TlsVersions.flags[i])!=0 ){
            	// The display text only serves to see whether anything matched; its growth marks a
            	// hit.
            	int saveLength = displayText.length();
            	// Check if we have that protocol in the system.
            	for( int j=0;j<protocols.length;j++ ){
            		if( TlsVersions.names[i].equals(protocols[j]) ){
            			// We have that protocol.
                        list.addElement(TlsVersions.names[i]);
                        displayText.append(displayText.length()>0 ? ("; " + TlsVersions.names[i]) : TlsVersions.names[i]);
            			break;
            		}
            	}
            	if( saveLength!=displayText.length() ){
            		// Found that protocol
            	} else {
            		continue;
            	}
            }
        }
        if( displayText.length()==0 ){
        	Exception e = new Exception("The specified TLS versions are not supported in this runtime environment.");
        	throw new DriverException(e);
        }
        return (String[])list.toArray(new String[list.size()]);
    }
	
	@Override
	public String[] getDefaultCipherSuites() {
		return this.delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return this.delegate.getSupportedCipherSuites();
	}
	
	/**
	 * Ciphers are set before protocols. JSSE rejects a suite name the socket does not support with
	 * IllegalArgumentException.
	 */
	private void applyConfiguration( SSLSocket socket ){
		if( this.cipherSuites!=null && this.cipherSuites.length>0){
			socket.setEnabledCipherSuites(this.cipherSuites);
		}
		if( this.protocolMask!=0 ){
            String[] protocols = filterProtocols( this.protocolMask, socket.getSupportedProtocols() );
            if( protocols!=null && protocols.length>0 ){
            	socket.setEnabledProtocols(protocols);
            }
		}
		
	}

	@Override
	public Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException {
		// Each overload casts the delegate's socket to SSLSocket, so the delegate must return SSL
		// sockets.
		SSLSocket socket =  (SSLSocket)this.delegate.createSocket(s, host, port, autoClose);
		this.applyConfiguration( socket );
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		SSLSocket socket =  (SSLSocket)this.delegate.createSocket(host, port);
		this.applyConfiguration( socket );
		return socket;			
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {
		SSLSocket socket =  (SSLSocket)this.delegate.createSocket(host, port, localHost, localPort);
		this.applyConfiguration( socket );
		return socket;		
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		SSLSocket socket =  (SSLSocket)this.delegate.createSocket(host, port);
		this.applyConfiguration( socket );
		return socket;								
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		SSLSocket socket =  (SSLSocket)this.delegate.createSocket(address, port, localAddress, localPort);
		this.applyConfiguration( socket );
		return socket;
	}

}
