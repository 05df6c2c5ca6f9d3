package DradaTix;

import java.net.Socket;

/**
 * SFTP server that applies its settings to new sessions and forwards
 * server events to an optional listener
 */
public class SftpServerConfig extends BaseServerConfig {

    /**
     * Storage for protocol version
     */
    private int protocolVersion = 3;

    /**
     * Storage for server root directory
     */
    private String rootDirectory = "";

    /**
     * Storage for server EOL mode
     */
    private String serverEol = "\r\n";

    /**
     * Storage for the type of date format
     */
    private boolean unixStyleDates = false;

    /**
     * Null until a ServerListener is supplied; while null, every forward below does nothing.
     */
    private ServerListener listener;

	public SftpServerConfig(Object addedTo, Object provider) {
		
		super(addedTo, provider);
		
		// Only an owner that implements ServerListener becomes the listener; any other owner
		// leaves it null.
		if (addedTo instanceof ServerListener) {
			listener = (ServerListener)addedTo;
		}
		// Runs after the base constructor so these defaults replace whatever the base class set.
		resetDefaults(); 
	}
    

	/**
	 * Set default values
	 */
	private void resetDefaults() {
        protocolVersion = 3;
        rootDirectory = "";
        serverEol = "\r\n";
        unixStyleDates = false;

        // Both set to 262144 bytes (256 KiB) on every reset.
        setWindowSize(262144);
        setMaxPacketSize(262144);
        setEnabled(true);
	}

	@Override
	public void setRootDirCheck(boolean check) throws DriverException {
        // If change
        if (check != isRootDirCheck()) {
            // If enabling check, make sure name is valid
            if (check == true) {
                // Checked only when the check is being turned on; an empty root directory passes
                // without validation.
                if (this.rootDirectory != null && this.rootDirectory.length() > 0 && !ConfigUtils.isValidPath(this.rootDirectory)) {
                    throw new DriverException(2001, "The path specified by "
                                                    + "RootDirectory is not valid: (" + this.rootDirectory + ").");
                }
            }

            // Reached only when the flag actually changes, so setting the current value again is a
            // no-op.
            super.setRootDirCheck(check);
        }
	}

	@Override
	public void setListener(Object value) {
		// Null or a non-listener value is ignored and the current listener stays in place, so this
		// cannot clear it.
		if (value instanceof ServerListener) {
			listener = (ServerListener)value;
		}
	}

    /**
     * Find SFTP session.
     *
     * @param sessionId ID of session to find
     * @return SFTP session with given ID
     */
    public SftpSession findSession(String sessionId) {
        // The cast assumes every session this server creates is an SftpSession, which
        // createSession guarantees.
        return (SftpSession) getSession(sessionId);
    }

	public int getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * @param value Protocol version, limited to the range 1 to 6
	 */
	public void setProtocolVersion(int value) {
		// Clamps into 1..6: 0 or -4 becomes 1, 9 becomes 6, and 4 is kept.
		if (value <= 0) {
			value = 1;
		} else if (value > 6) {
			value = 6;
		}
		this.protocolVersion = value;
	}

	public String getServerEol() {
		return serverEol;
	}

	public void setServerEol(String value) {
		this.serverEol = value;
	}

	public String getRootDirectory() {
		return rootDirectory;
	}

	/**
	 * @param value Root directory; null is stored as empty
	 */
	public void setRootDirectory(String value) {
		// Stored as empty so callers and setRootDirCheck never see null.
		if (value == null) {
			value = "";
		}
		this.rootDirectory = value;
	}

    /**
     * Returns the type of date format
     */
    public boolean isUnixStyleDates() {
        return unixStyleDates;
    }
	
	@Override
	public void reset() {
		// Base reset runs first so the SFTP defaults are applied last and win.
		super.reset();
		resetDefaults();
	}

    /**
     * Process specified property request
     *
     * @param request Object that represents some property and its usage
     * @return Value of the property in the form of a string
     */
    @Override
    protected String getProperty(PropertyRequest request) {
        // Every set branch falls through to return an empty string; only gets return a value.
        if (request.isProperty("ProtocolVersion")) {
            if (request.isGet())
                return "" + getProtocolVersion();
            setProtocolVersion(request.getIntValue());
        } else if (request.isProperty("ServerEOL")) {
            if (request.isGet())
                return "" + getServerEol();
            setServerEol(request.getValue());
        } else if (request.isProperty("LongName")) {
            // Per-session properties do nothing and return empty when the session ID matches no
            // session.
            SftpSession session = findSession(request.getSessionId());

            if (session != null) {
                if (request.isGet())
                    return session.getLongName();
                session.setLongName(request.getValue());
            }
        } else if (request.isProperty("DirListBufferSize")) {
            SftpSession session = findSession(request.getSessionId());

            if (session != null) {
                if (request.isGet())
                    return "" + session.getDirListBufferSize();
                session.setDirListBufferSize(request.getIntValue());
            }
        } else if (request.isProperty("SFTPErrorMessage")
                   || request.isProperty("StatusDescription")) {
            SftpSession session = findSession(request.getSessionId());

            if (session != null) {
                if (request.isGet())
                    return session.getStatusDescription();
                session.setStatusDescription(request.getValue());
            }
        } else if (request.isProperty("RestrictUserToHomeDir")) {
            SftpSession session = findSession(request.getSessionId());

            if (session != null) {
                if (request.isGet())
                    return "" + session.isRestrictUserToHomeDir();
                session.setRestrictUserToHomeDir(request.getBoolValue());
            }
        } else if (request.isProperty("RootDirectory") || request.isProperty("UserRootDirectory")) {
            SftpSession session = findSession(request.getSessionId());

            if (session != null) {
                if (request.isGet())
                    return session.getRootDirectory();
                session.setRootDirectory(request.getValue());
            } else if (request.getSessionId() == null) {
                if (request.isGet())
                    return getRootDirectory();
                setRootDirectory(request.getValue());
            }
        } else if (request.isProperty("ResolveOwnerAndGroup")) {
            SftpSession session = findSession(request.getSessionId());

            if (session != null) {
                if (request.isGet())
                    return "" + session.isResolveOwnerAndGroup();
                session.setResolveOwnerAndGroup(request.getBoolValue());
            }
        } else if (request.isProperty("UnixStyleDateFormat")) {
          // Server-wide only; the session ID is not consulted.
          if (request.isGet()) {
              return "" + unixStyleDates;
          }
          unixStyleDates = request.getBoolValue();
        } else {
            return super.getProperty(request);
        }

        return "";
    }

    /**
     * Prepare new session for user
     *
     * @param socket      Client socket
     * @param userName    User the session is for
     * @return new session
     */
    @Override
    protected ServerSession createSession(Socket socket, String userName) {
        // Session settings are read from this config at creation time.
        SftpSession session = new SftpSession(this, socket, userName);

        session.setAllowPasswordAuth(isAllowPasswordAuth());
        session.setAllowKeyboardAuth(isAllowKeyboardAuth());
        session.setAllowPublicKeyAuth(isAllowPublicKeyAuth());
        session.setAllowHostbasedAuth(isAllowHostbasedAuth());
        session.setAllowNoneAuth(isAllowNoneAuth());
        session.setAllowGssapiAuth(isAllowGssapiAuth());
        String[] keyTypes = getPublicKeyAlgorithms();
        // At least one public key algorithm must be configured
        if (keyTypes.length == 0) {
            throw new DriverException(1005, "The specified certificate does not support any configured " +
                                      "SSHPublicKeyAlgorithms.");
        }
        session.setPublicKeyAlgorithms(keyTypes);
        session.setMaxAuthTries(getMaxAuthTries());
        session.setMaxAuthTime(getMaxAuthTime());
        session.setTimeout(getTimeout());

        session.setProtocolVersion(getProtocolVersion());
        session.setRootDirectory(getRootDirectory());

        // Passed as an option string of the form "LogDebug=<value>".
        session.addOption("LogDebug=" + getLogDebug());

        session.setBannerEnabled(getBannerEnabled());
        session.setDirListBufferSize(getDirListBufferSize());
        session.setMaxSessions(getMaxSessions());
        session.setHomeDir(getHomeDir());
        session.setIdleTimeout(getIdleTimeout());
        session.setKeepAlive(getKeepAlive());
        session.setCompression(getCompression());
        session.setMaxPacketCount(getMaxPacketCount());
        session.setKeepAliveInterval(getKeepAliveInterval());
        session.setAllowTcpForwarding(getAllowTcpForwarding());
        session.setAllowX11Forwarding(getAllowX11Forwarding());

        return session;
    }

    /**
     * Incoming connection attempt
     *
     * @param host        Host connection comes from
     * @param port        Port connection comes from
     * @param accept      True if should accept connect
     */
    @Override
    protected void onConnectionAttempt(String host, int port, boolean[] accept) {
        // If max startups reached, drop connection
        if (getActiveCount() >= getMaxStartups()) {
            // Counts sessions already active, so with MaxStartups of 10 the 11th concurrent
            // attempt is refused.
            logEvent("-1", "MaxStartups throttling, drop connection from [" + host + "]:"
                     + port + " past MaxStartups");

            accept[0] = false;
        }
        // The listener runs after the throttle and gets the same flag array, so it sees the
        // refusal and can change it.
        if(listener!=null){
        	listener.onConnectionAttempt(host,port,accept);
        }
    }

    /**
     * Connection closed
     *
     * @param host        Host connection came from
     * @param port        Port connection came from
     * @param sessionId   Session of the connection
     */
    @Override
    protected void onConnectionClose(String host, int port, String sessionId) {
        if(listener!=null){
        	listener.onConnectionClose(host,port,sessionId);
        }
    }

    /**
     * Called when session is created.
     *
     * @param sessionId   ID of the socket connection
     * @param userName    User the session is for
     */
    @Override
    public void onSessionStart(String sessionId, String userName) {
        // Base handling runs before the user name is stored; a missing session is skipped.
        super.onSessionStart(sessionId, userName);

        // Set user name
        ServerSession session = getSession(sessionId);
        if (session != null) session.setUserName(userName);
    }

    /**
     *  Authenticate user.
     *
     * @param sessionId    ID of current session
     * @param userName     User logging in
     * @param password     User's password
     * @param authType     Authentication type specified by the client
	 * @param publicKey    Client's public key
	 * @param authSucceed  True to indicate if authentication is successful, false otherwise.
	 * @param partialSucceed    True to indicate the authentication is partial successful, false otherwise.
     * @param authKeyTypes     The supported public key algorithm by client
     * @param sourceIP     The client IP address
     */
    @Override
    public void onAuthenticate(String sessionId, String userName, String password,
			String authType, String publicKey, boolean[] authSucceed,
			boolean[] partialSucceed, String[] authKeyTypes,
			String sourceIP) {
    	// Looked up before authenticating; it is used only on success.
    	SftpSession session = (SftpSession)(getSessions().get(sessionId));
    	
    	// One-element array the listener fills with the key type it accepted; it stays empty if
    	// nothing is set.
    	String[] returnedKeyType = {""};
    	// The listener alone decides success; with no listener, authSucceed keeps the value the
    	// caller passed in.
    	authenticate(sessionId, userName, password,
					authType, publicKey, authSucceed,
					 partialSucceed, authKeyTypes,
					 returnedKeyType, sourceIP);
    	
        if (authSucceed[0]) {
			// The key type and user name are recorded only after a successful authentication.
			session.setSupportedKeyType(returnedKeyType[0]);
        	session.setUserName(userName);
        }
	}
    

	/**
	 * Results come back through the one-element arrays; with no listener they are left unchanged.
	 */
	public void authenticate(String sessionId, String userName, String password,
			String authType, String publicKey, boolean[] authenticated,
			boolean[] partial, String[] acceptKeyTypes, String[] supportedKeyTypes, String clientIp) {
		if(listener!=null){
    		listener.authenticate(sessionId,userName,password,authType,publicKey,authenticated,partial,acceptKeyTypes,supportedKeyTypes,clientIp);
    	}
		
	}

    
    /**
     * Open channel
     *
     * @param sessionId   ID of the socket connection
     * @param channelId   ID of the channel
     * @param channelType The channel type
     * @param data        Static data
     * @param accept      True if should accept channel
     */
    @Override
    public void onOpenChannel(String sessionId, String channelId, String channelType, byte[] data, boolean[] accept) {
        logInfo(sessionId,"Received open channel request for " + channelType + " service.");
        // Only "session" channels are accepted, in any letter case; all other channel types are
        // refused.
        if (channelType.equalsIgnoreCase("session")) {
            accept[0] = true;
        } else {
            accept[0] = false;
        }
    }



    /**
     * Channel data event
     *
     * @param sessionId    ID of the socket connection
     * @param channelId    ID of current channel
     * @param incoming     Incoming data
     */
    @Override
    public void onChannelData(String sessionId, String channelId, byte[] incoming) {
        super.onChannelData(sessionId, channelId, incoming);
    }

    /**
     * Channel request event
     *
     * @param sessionId    ID of the socket connection
     * @param channelId    ID of session source channel
     * @param channelType  Type of request the channel made
     * @param incoming     Incoming data
     * @param accept       True if should accept channel
     */
    @Override
    public void onChannelRequest(String sessionId, String channelId, String channelType, byte[] incoming, boolean[] accept) {

        // Only a subsystem request for "sftp" is accepted; everything else falls through to
        // rejection.
        if (channelType.equalsIgnoreCase("subsystem")) {
            RequestReader reader = new RequestReader(incoming);
            // These reads must stay in this order; they step over the fields that come before the
            // subsystem name.
            reader.readByte();
            reader.readBoolean();
    
            reader.readString();
            reader.readInt();
    
            // Get subsystem requested
            String subSystem = reader.readString();

            SftpSession session = findSession(sessionId);
            
            logInfo(sessionId,"Received channel request for subsystem " + subSystem + ".");
            if (subSystem.equalsIgnoreCase("sftp")) {
            	// Only the first accepted sftp channel is recorded; later channels on the same
            	// session do not replace it.
            	if(session.getSessionCommand().length()==0){
            		session.setSessionCommand(channelId);
            	}
                accept[0] = true;
                return;
            }
        }

        // Any request that is not an sftp subsystem request ends here and is rejected.
        logInfo(sessionId,"Received channel request for " + channelType + " .");
        accept[0] = false;
    }

    /**
     * Channel event
     *
     * @param connId       Unique connection ID
     * @param sessionId    ID of the socket connection
     * @param channelId    ID of session source channel
     * @param incoming     Incoming data
     */
    @Override
    public void onChannelEvent(String connId, String sessionId, String channelId, byte[] incoming) {
        super.onChannelEvent(connId, sessionId, channelId, incoming);
    }


    /**
     * Service request
     *
     * @param sessionId   ID of the socket connection
     * @param serviceType Service being requested
     * @param accept      True if should accept the request
     */
    @Override
    public void onServiceRequest(String sessionId, String serviceType, boolean[] accept) {
        logInfo(sessionId,"Received request for service " + serviceType + ".");

        // Only "ssh-userauth" is accepted, in any letter case; other service names are refused.
        if (serviceType.equalsIgnoreCase("ssh-userauth")) {
            accept[0] = true;
        } else {
            accept[0] = false;
        }
    }
    
    /**
     * Sends the message both as a plain message and as a priority-1 log entry tagged "Info".
     */
    public void logInfo(String host, String message) {
    	logMessage(host, message);
        logEntry(host, 1, message, "Info");
    }


    /**
     * Log server message
     *
     * @param host    Host to write message for
     * @param message Message to write
     */
    @Override
    public void logMessage(String host, String message) {
    	if(listener!=null){
    		listener.logMessage(host,message);
    	}
    }

    /**
     * Write log entry.
     *
     * @param sessionId Session to write entry for
     * @param priority  Severity level
     * @param message   Message to write
     * @param data      Added data
     */
    @Override
    public void logEntry(String sessionId, int priority, String message, String data) {
        if(listener!=null){
        	listener.logEntry(sessionId, priority, message, data);
        }
    }

    /**
     * Called when session is terminated.
     *
     * @param sessionId   ID of the socket connection
     * @param sessionInfo Information on the ended session
     */
    @Override
    public void onSessionEnd(String sessionId, SessionInfo sessionInfo) {
        // The base class handles the end before the closed state is set.
        super.onSessionEnd(sessionId, sessionInfo);
        setClosed(false, false);
    }


    /**
     * When TCP/IP forwarding request is received
     *
     * @param sessionId ID of the socket connection
     * @param serverPort Server port
     * @param serverIP IP of the server
     * @param forwardingPort Forwarding port
     * @param originIP Original IP's
     * @param destinationIP Destination Address of the IP
     * @param targetIP The target IP.
     */
    @Override
    public void onForward(String sessionId, int serverPort,String serverIP,int forwardingPort[],
    		              String originIP[], String destinationIP[], String targetIP[]) {
        // The base class sees the forwarding request first; the listener then gets the same arrays
        // and can change the results.
        super.onForward(sessionId, serverPort,serverIP,forwardingPort,originIP,destinationIP, targetIP);

        if (listener != null) {
            listener.onForward(sessionId, serverPort, serverIP,forwardingPort , originIP, destinationIP, targetIP);
        }
    }

    /**
     * 
     * @param sessionId ID of the socket connection
     * @param reason reason for disconnect
     * @param description description of the disconnect
     */
    @Override
    protected void onDisconnect(String sessionId, int reason, String description){
    	// Base handling runs before the listener is told.
    	super.onDisconnect(sessionId, reason, description);
        if(listener!=null)
          listener.onDisconnect(sessionId, reason, description);
    }


    /**
     * Set server attributes
     *
     * @param sessionId   Unique connection ID
     * @param currentPath Current path
     * @param fileName    Name of file path is for
     * @param flags       Flags for which entries are set
     * @param user        User values
     * @param accept      Response to request
     */
    public void notifyAttributes(String sessionId, String currentPath, String fileName, int flags, String[] user, int[] accept) {
        // If got interface
        if(listener!=null)
          listener.notifyAttributes(sessionId,currentPath,fileName,flags,user,accept);
    }


    /**
     * Set server flags
     *
     * @param sessionId   Unique connection ID
     * @param currentPath Current path
     * @param fName       Name of file path is for
     * @param optype      Operation type
     * @param accept      Response to request
     */
    public void notifyFlag(String sessionId, String currentPath, String fName, boolean optype, int[] accept) {
        // If got interface
    	if(listener!=null)
	      listener.notifyFlag(sessionId,currentPath,fName,optype,accept);
    }

    /**
     * Set server filename
     *
     * @param sessionId   Unique connection ID
     * @param currentPath Current path
     * @param fName       Name of file path is for
     * @param type        Operation type
     * @param accept      Response to request
     */
    public void notifyName(String sessionId, String currentPath, String fName, String type, int[] accept) {
    	// If got interface
    	if(listener!=null)
		  listener.notifyName(sessionId, currentPath, fName, type, accept);
    }
    
    /**
     * Notify file attribute information; values changed by the listener are
     * copied back into the file information when the request is accepted
     *
     * @param sessionId ID of the socket connection
     * @param currentPath Current path
     * @param type Operation type
     * @param followLink Flag to follow the link
     * @param info File information
     * @param accept Response to request
     */
    public void notifyFileAttributes(String sessionId, String currentPath, String type, int followLink, FileInfo info, int[] accept) {
        // If got interface
        if(listener!=null) {
          // Each value is wrapped in a one-element array so the listener can replace it in place.
          int[] fileType = {info.getType()};
          long[] size = {info.getSize()};
          String[] owner = {info.getOwner()};
          String[] group = {info.getGroup()};
          int[] permissions = {info.getPermissions()};
          long[] accessTime = {info.getAccessTime()};
          long[] modifyTime = {info.getModifyTime()};
          long[] createTime = {info.getCreateTime()};
          int[] flags = {info.getFlags()};
          int[] attributes = {info.getAttributes()};
          // Extra attributes travel as a single string built by ConfigUtils and are parsed back on
          // copy-back.
          String[] extras = {ConfigUtils.getExtras(info)};
          listener.notifyFileAttributes(sessionId, currentPath, type, followLink, fileType, size,
           		   	 owner, group, permissions, accessTime, modifyTime, createTime, flags,
           		     attributes, extras, accept);
          // Listener changes are written back only when accept[0] is 0; any other result discards
          // them and info keeps its original values.
          if (accept[0] == 0) {
              info.setType(fileType[0]);
              info.setSize(size[0]);
              info.setOwner(owner[0]);
              info.setGroup(group[0]);
              info.setPermissions(permissions[0]);
              info.setAccessTime(accessTime[0]);
              info.setModifyTime(modifyTime[0]);
              info.setCreateTime(createTime[0]);
              info.setFlags(flags[0]);
              info.setAttributes(attributes[0]);
              ConfigUtils.setExtras(info, extras[0]);
          }
        }
    }

    /**
     * Notify file information
     *
     * @param sessionId ID of the socket connection
     * @param currentPath Current path
     * @param fName Name of file path is for
     * @param newInfo File information
     * @param optype Operation type
     * @param accept Response to request
     */
    public void notifyFileInfo(String sessionId, String currentPath, String fName, FileInfo newInfo,
                               boolean optype, int[] accept) {
        // If got interface
    	if(listener!=null)
	      listener.notifyFileInfo(sessionId,currentPath,fName,newInfo.getType(),newInfo.getSize(),
	    		       newInfo.getOwner(),newInfo.getGroup(),newInfo.getPermissions(),
	    		   	   newInfo.getAccessTime(),newInfo.getModifyTime(),newInfo.getCreateTime(),
	    		   	   newInfo.getFlags(),newInfo.getAttributes(),ConfigUtils.getExtras(newInfo),optype,accept);
    }

    /**
     *  Notify permission flag
     *
     * @param sessionId   Unique connection ID
     * @param currentPath Current path
     * @param fName       Name of file path is for
     * @param value       The stored permission
     * @param accept      Response to request
     */
    public void notifyPermission(String sessionId, String currentPath, String fName, boolean value, int[] accept) {
        // If got interface
    	if(listener!=null)
	      listener.notifyPermission(sessionId, currentPath, fName, value, accept);
    }

    /**
     * Notify permission information
     *
     * @param sessionId   Unique connection ID
     * @param currentPath Current path
     * @param fName       Name of file path is for
     * @param info        The stored permission information
     * @param operation   Operation type
     * @param accept      Response to request
     */
    public void notifyPermissionInfo(String sessionId, String currentPath, String fName, FileInfo info,
                                     boolean operation, int[] accept) {
        // If got interface
    	if(listener!=null)
	      listener.notifyPermissionInfo(sessionId, currentPath, fName, info.getType(), info.getSize(),
	    		   	 info.getOwner(), info.getGroup(), info.getPermissions(),
	    		     info.getAccessTime(), info.getModifyTime(), info.getCreateTime(),
	    		     info.getFlags(), info.getAttributes(), ConfigUtils.getExtras(info), operation, accept);
    }


    /**
     * Notify operation information
     *
     * @param sessionId    Unique connection ID
     * @param currentPath  Current path
     * @param newPath      Intended new path
     * @param fileIndex    File Index
     * @param fileCount    File Count
     * @param info         The information of current operation
     * @param status       All the status from the operation
     * @param fMove        Move file or directory
     * @param accept       Response to request
     */
    public void notifyOperation(String sessionId, String currentPath, String newPath, int fileIndex, int fileCount, FileInfo info, String status[],
                                      boolean fMove, int[] accept) {
        // If got interface
    	if(listener!=null)
	      listener.notifyOperation(sessionId, currentPath, newPath, fileIndex, fileCount, info.getType(), info.getSize(),
	    		   	 info.getOwner(), info.getGroup(), info.getPermissions(),
	    		     info.getAccessTime(), info.getModifyTime(), info.getCreateTime(),
	    		     info.getFlags(), info.getAttributes(), ConfigUtils.getExtras(info), status, fMove, accept);
    }
   
    /*
     * Notify file offset
     * 
     * @param sessionId   Unique connection ID
     * @param currentPath Current path
     * @param fName       Name of file path is for
     * @param offset      Offset
     * @param type        The operation type
     * @param accept      Response to request
     */
    public void notifyOffset(String sessionId, String currentPath, String fName, long offset, int type, int[] accept) {
        // If got interface
    	if(listener!=null)
	      listener.notifyOffset(sessionId, currentPath, fName, offset, type, accept);
    }
 
    /*
     * Notify path operation
     *
     * @param sessionId      Unique connection ID
     * @param currentPath    Current path
     * @param fName          Name of file path is for
     * @param originFileName Original file name
     * @param type           Operation type
     * @param complete       Whether the operation completed
     * @param accept         Response to request
     */
    public void notifyPath(String sessionId, String currentPath, String fName, String originFileName, int type, boolean complete, int[] accept) {
        // If got interface
    	if(listener!=null)
	      listener.notifyPath(sessionId, currentPath, fName, originFileName, type, complete, accept);
    }

    
    /*
     * Notify offset with flag
     *
     * @param sessionId   Unique connection ID
     * @param currentPath Current path
     * @param fName       Name of file path is for
     * @param offset      Offset
     * @param flag        Flag
     * @param accept      Response to request
     */
    
    public void notifyOffsetFlag(String sessionId, String currentPath, String fName, long offset, boolean flag, int[] accept) {
        // If got interface
    	if(listener!=null)
	      listener.notifyOffsetFlag(sessionId, currentPath, fName, offset, flag, accept);
    }
    
    /**
     * Forwards the close notification; with no listener, accept is left as the caller set it.
     */
    public void notifyClose(String sessionId, String currentPath, String fName, boolean complete, int[] accept) {
        // If got interface
    	if(listener!=null)
	      listener.notifyClose(sessionId, currentPath, fName, complete, accept);
    }
}
