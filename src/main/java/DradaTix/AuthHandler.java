/*
 * Runs the server side of a MySQL wire-protocol login for one client host. createHandshakeResponse
 * builds the initial handshake with a fresh scramble and must run first. handleHandshake then
 * parses the client's reply and either pauses for a TLS upgrade, asks for an auth switch, or goes
 * on to completeAuth. handleAuthSwitch finishes a switched login through the same completeAuth,
 * which checks the password against the user store and returns an OK or error packet. Progress is
 * kept in state and the parsed reply in handshake, which the getters expose to the caller.
 */
package DradaTix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

final class AuthHandler {
	/** The login's progress (not the parser state of the same top-level name). */
	enum AuthState { SentScramble, AuthSwitch, Authenticated }

	/**
	 * Concatenation of seed8 then seed12, the same bytes sent as auth-plugin data in the
	 * handshake. It is the seed for password verification and is resent in an auth-switch request,
	 * so createHandshakeResponse must set it before any reply is handled.
	 */
	private byte[] scramble;
	/**
	 * Filled field by field by handleHandshake and read by completeAuth and the getters; a field
	 * the packet does not carry keeps its earlier value.
	 */
	private HandshakeInfo handshake = new HandshakeInfo();
	/**
	 * Null until createHandshakeResponse sets SentScramble.
	 */
	private AuthState state;
	/**
	 * Set to true when handleHandshake returns null to start TLS; the caller checks
	 * isMoreDataNeeded to tell that null apart from a reply packet.
	 */
	private boolean moreDataNeeded = false;
	private EventLogger logger;
	private LoginListener listener;

	private final String host;
	private final ServerSettings settings;
	private final ConnectionRegistry sessionInfo;

	public AuthHandler(String host, ServerSettings settings, ConnectionRegistry sessionInfo) {
		this.host = host;
		this.settings = settings;
		this.sessionInfo = sessionInfo;
	}

	public void setLogger(EventLogger logger) {
		this.logger = logger;
	}

	public void setListener(LoginListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds the protocol-10 initial handshake. It writes the version string, a four-byte value
	 * taken from maxPacketSize, and the first seed. Next come the capability flags, split into low
	 * and high 16-bit halves around the charset and status fields. Last come the second seed and
	 * the plugin name, and the packet is wrapped with the given sequence id.
	 */
	private static byte[] buildHandshakePacket(byte sequenceId, int maxPacketSize, byte[] seed8, byte[] seed12,
			boolean clientSupportCachingSha2Password, boolean secureTransport) throws Exception {
		PacketWriter out = new PacketWriter();

		// Write ProtocolVersion: 10
		out.writeByte(10);

		// Write ServerVersion: <NULL-terminated Server Version>
		PacketUtil.writeNullTerminatedString(out, SessionVariables.SERVER_VERSION, MySqlCharset.DEFAULT);

		// Write ConnectionID: <Integer4>
		out.writeInt(maxPacketSize);

		// Write AuthPluginDataPart1
		out.writeBytes(seed8);

		// Write Filler: 0
		out.writeByte(0);

		// Write Low Capabilities Flags
		// CLIENT_CONNECT_WITH_DB | CLIENT_PROTOCOL_41 | CLIENT_TRANSACTIONS |
		// CLIENT_SECURE_CONNECTION | CLIENT_PLUGIN_AUTH
		int lowCapability = 565768;
		// Either flag ORs in the same bit 0x800, so the result is the same whether one or both are
		// true.
		if (clientSupportCachingSha2Password)
			lowCapability |= 0x00000800;

		if (secureTransport)
			lowCapability |= 0x00000800;

		// Only the low 16 bits go here; the upper half of the same int is written after the status
		// flags.
		out.writeShort(lowCapability & 0xFFFF);

		// Write Character Set: utf8_general_ci (33)
		out.writeByte(33);

		// Write StatusFlags
		out.writeShort(2);

		// Write Capabilities Flags (Upper Bytes)
		out.writeShort(lowCapability >>> 16 & 0xFFFF);

		// Write length of auth-plugin-data: 21
		out.writeByte(21);

		// Write Reserved 10 bytes of 0x00
		out.writeBytes(new byte[10]);

		// Together with seed8 these bytes form the scramble stored by createHandshakeResponse.
		out.writeBytes(seed12);

		// Write Filler: 0
		out.writeByte(0);

		// Write auth_plugin_name: mysql_native_password
		PacketUtil.writeNullTerminatedString(out, "mysql_native_password", MySqlCharset.DEFAULT);

		return PacketUtil.wrapPacket(out, sequenceId);
	}

	/**
	 * Creates new random seeds, stores them as the scramble and returns the handshake packet, then
	 * moves state to SentScramble. clientRequiredTLS is passed as the caching-sha2 flag, so either
	 * boolean sets capability bit 0x800.
	 */
	public byte[] createHandshakeResponse(int sequenceId, int maxPacketSize,
			boolean clientRequiredTLS, boolean secureTransport) throws Exception {

		byte seed8[] = PacketUtil.generateSeed8();
		byte seed12[] = PacketUtil.generateSeed12();
		ByteArrayOutputStream _seed = new ByteArrayOutputStream();
		_seed.write(seed8);
		_seed.write(seed12);
		this.scramble = _seed.toByteArray();

		byte[] msg = buildHandshakePacket((byte) sequenceId, maxPacketSize, seed8, seed12,
				clientRequiredTLS, secureTransport);
		state = AuthState.SentScramble;
		return msg;
	}

	private static class HandshakeInfo {
		public int capabilities;
		public String user;
		public String pluginName;
		public String database;
	}

	/**
	 * Final step shared by both login paths; it returns an OK packet, a handshake error or an
	 * access-denied error packet.
	 */
	private byte[] completeAuth(byte sequenceId, String clearPassword, byte[] authPluginData) {

		// When an authenticator is configured, settings.securityContext and settings.userStore are
		// overwritten here, before authenticate reads userStore.
		if (settings.authenticator != null) {

			SecurityContext[] outctx = new SecurityContext[1];
			settings.authenticator.authenticate(host, handshake.user, null, new boolean[1], new StringBuilder(),
					outctx, new HashMap<String, String>());

			settings.securityContext = outctx[0];

			settings.userStore = sessionInfo.getSession(host).getUserStore();

		}

		// On a match the client must still have capability bit 0x200, else a handshake error is
		// returned even though the password was accepted and logged. A failed match is logged,
		// recorded against the client address and reported to the listener before the
		// access-denied packet is built.
		if (authenticate(handshake.user, clearPassword, authPluginData, scramble)) {
			logger.log(2, host, MessageFormatter.format("User {0} connected from {1}:{2}.", handshake.user,
					sessionInfo.getAddress(host), sessionInfo.getPort(host) + ""));

			// Client must using 4.1 protocol
			if ((handshake.capabilities & 0x200) == 0) {
				ErrorCode error = ErrorCode.HANDSHAKE_ERROR
						.withMessage("The protocol version must greater than 4.1.");
				return PacketUtil.buildErrorPacket(SequenceId.of(sequenceId), error, MySqlCharset.DEFAULT);
			}

			// Reached only when the password matched and the 4.1 protocol bit was set.
			state = AuthState.Authenticated;
			return PacketUtil.buildOkPacket(SequenceId.of(sequenceId), 0, 0, 0, "", false,
					MySqlCharset.DEFAULT);
		}

		String errorMsg = MessageFormatter.format("Access denied for user '{0}'@'{1}'. {2}", handshake.user,
				sessionInfo.getAddress(host), "Invalid username or password.");
		logger.log(0, host, errorMsg);
		// The failure is recorded by client address, not by user name.
		sessionInfo.recordFailedLogin(sessionInfo.getAddress(host));
		if (null != listener) {
			listener.onLoginFailed("MySQL", handshake.user);
		}
		ErrorCode error = ErrorCode.ACCESS_DENIED
				.withMessage(errorMsg);
		return PacketUtil.buildErrorPacket(SequenceId.of(sequenceId), error, MySqlCharset.DEFAULT);
	}

	/**
	 * Parses the client's auth-switch response: a three-byte payload length, the sequence byte,
	 * then that many bytes of auth data. The auth data goes to completeAuth with no clear
	 * password, so the hashed check is used. A short packet gives a handshake error whose sequence
	 * id is whatever was read, or 0 if the read failed before it.
	 */
	public byte[] handleAuthSwitch(byte[] _in) {
		PacketReader in = new PacketReader(_in);
		byte sequenceId = 0;
		byte[] authData = null;

		try {
			// payload length: int<3> length of payload
			int payloadLength = in.readInt3();

			// sequence id: int<1> sequence ID
			sequenceId = (byte) in.readByte();

			// auth plugin response data
			authData = in.readBytes(payloadLength);

		} catch (IOException ex) {
			logger.log(0, host, "Invalid authentication switch request packet");
			return PacketUtil.buildErrorPacket(SequenceId.of(sequenceId),
					ErrorCode.HANDSHAKE_ERROR.withMessage("Invalid authentication switch request packet"),
					MySqlCharset.DEFAULT);
		}

		return completeAuth(sequenceId, null, authData);
	}

	/**
	 * Parses the client's handshake response in field order. Capabilities, user, database and
	 * plugin name go into handshake, and the packet size and character set go into sv. It returns
	 * null after starting TLS, an error packet for a bad charset or any parse exception, and an
	 * auth-switch request for caching_sha2. Otherwise it returns the result of completeAuth.
	 */
	public byte[] handleHandshake(byte[] _in, SessionVariables sv, TlsUpgrader tls) {
		PacketReader in = new PacketReader(_in);
		byte sequenceId = 0;
		String clearPassword = null;
		byte[] password;

		try {
			// payload length: int<3> length of payload
			in.readInt3();

			// sequence id: int<1> sequence ID
			sequenceId = (byte) in.readByte();

			// int<4> capability flags, CLIENT_PROTOCOL_41 always set
			handshake.capabilities = in.readInt4();

			// A packet that ends right after the capability flags with bit 0x800 set is an SSL
			// request. TLS is started and null is returned, so the full response is read over the
			// new channel.
			if (!in.hasRemaining() && (handshake.capabilities & 0x800) > 0) {
				tls.startTls();
				moreDataNeeded = true;
				return null;
			}

			int maxAllowed = sv.getInt(SessionVariables.MAX_ALLOWED_PACKET, PacketUtil.maxPacketSize);

			// int<4> max-packet size: max size of a command packet that the client wants
			// to send to the server
			int clientMax = in.readInt4();
			logger.log(2, host, MessageFormatter.format("The client max packet size is {0}.", clientMax));
			// Clamps the client's value into 0..maxAllowed. For example, a client value of
			// 16777216 with maxAllowed 4194304 gives 4194304, and a negative value gives 0. The
			// clamped value then replaces MAX_ALLOWED_PACKET in sv.
			int maxPacket = Math.min(Math.max(0, clientMax), maxAllowed);
			sv.set(SessionVariables.MAX_ALLOWED_PACKET, maxPacket + "");

			// int<1> character set: connection's default character set
			int _cs = in.readByte();
			// An unknown charset id stops the login with a handshake error, before either charset
			// variable in sv is set.
			MySqlCharset cs = MySqlCharset.forId(_cs);
			if (null == cs) {
				String msg = MessageFormatter.format("The Charset {0} is not supported", _cs);

				logger.log(0, host, msg);
				return PacketUtil.buildErrorPacket(SequenceId.of(sequenceId),
						ErrorCode.HANDSHAKE_ERROR.withMessage(msg), MySqlCharset.DEFAULT);
			}
			// The same client charset also decodes the user, database, plugin name and clear
			// password below.
			sv.set(SessionVariables.CHARACTER_SET_CLIENT, cs.getName());
			sv.set(SessionVariables.CHARACTER_SET_RESULTS, cs.getName());

			// string[23] reserved (all [0]): 23 bytes 0x00 bytes, see doc.
			in.readBytes(23);

			// string<null> username: username
			if (!in.hasRemaining() && (handshake.capabilities & 0x800) > 0) {
				// The same SSL-request check, for a packet that ends after the 32-byte fixed part
				// (4 + 4 + 1 + 23) instead of right after the flags.
				tls.startTls();
				moreDataNeeded = true;
				return null;
			}
			handshake.user = PacketUtil.readNullTerminatedString(in, cs.getJavaEncoding(), cs.getEncodingOptions());

			// int<lenenc> length of auth-response, followed by the auth-response
			int len = (int) PacketUtil.readLengthEncodedInteger(in);
			// len comes from a length-encoded integer cast to int. The bytes are the raw auth
			// response, used later as hashed plugin data or decoded as a clear password.
			password = in.readBytes(len);

			// CLIENT_CONNECT_WITH_DB: database name
			if ((handshake.capabilities & 8) > 0) {
				// Read only when capability bit 8 is set; otherwise database keeps its previous
				// value, which is null for a new handler.
				handshake.database = PacketUtil.readNullTerminatedString(in, cs.getJavaEncoding(),
						cs.getEncodingOptions());
			}

			handshake.pluginName = PacketUtil.readNullTerminatedString(in, cs.getJavaEncoding(),
					cs.getEncodingOptions());

			// A caching_sha2 client is not verified here. State becomes AuthSwitch, and the client
			// is asked to answer the same scramble with mysql_native_password, which
			// handleAuthSwitch then checks.
			if (PacketUtil.isCachingSha2Password(handshake.pluginName)) {
				state = AuthState.AuthSwitch;
				handshake.pluginName = "mysql_native_password";
				return PacketUtil.buildAuthSwitchRequest(SequenceId.of(sequenceId), scramble,
						"mysql_native_password");
			}

			if (password != null && handshake.pluginName != null
					&& StringUtils.equalsIgnoreCase("mysql_clear_password", handshake.pluginName)) {
				// The bytes are decoded with the client charset and every NUL character is
				// removed, so bytes for "pw" followed by a 0 give "pw".
				clearPassword = new String(password, cs.getJavaEncoding()).replace("\0", "");
			}
		} catch (Exception e) {

			logger.log(0, host, MessageFormatter.format("Invalid handshake authentication packet, {0}.",
					ErrorCodeException.getMessageOf(e)));
			// sequenceId is still 0 if the failure came before the sequence byte was read.
			return PacketUtil.buildErrorPacket(SequenceId.of(sequenceId),
					ErrorCode.HANDSHAKE_ERROR.withMessage(MessageFormatter.format(
							"Invalid handshake authentication packet, {0}.", ErrorCodeException.getMessageOf(e))),
					MySqlCharset.DEFAULT);
		}

		// clearPassword is null unless the plugin is mysql_clear_password, and password is always
		// the raw auth response.
		return completeAuth(sequenceId, clearPassword, password);
	}

	public AuthState getState() {
		return state;
	}

	public boolean isMoreDataNeeded() {
		return moreDataNeeded;
	}

	public String getDatabase() {
		return handshake.database;
	}

	public String getUser() {
		return handshake.user;
	}

	/**
	 * Looks loginName up in settings.userStore and builds a PasswordVerifier from the stored
	 * password and the server's authMode. It uses verifyClear for a clear password and otherwise
	 * verify, which works on authPluginData and the seed. No store, an unknown user or an
	 * exception from the verifier all give false; only the exception case is logged here.
	 */
	private boolean authenticate(String loginName, String clearPassword, byte[] authPluginData, byte[] seed) {
		boolean hasLogon = false;
		UserAccount logonUser = null;
		if (settings.userStore != null)
			logonUser = settings.userStore.findUser(loginName);

		if (null != logonUser) {
			try {

				PasswordVerifier helper = new PasswordVerifier(authPluginData, seed, logonUser.getPassword(),
						ServerSettings.authMode);
				hasLogon = clearPassword != null ? helper.verifyClear(clearPassword) : helper.verify();

			} catch (Exception e) {
				logger.log(0, host, MessageFormatter.format("Access denied for user '{0}'@'{1}'. {2}", loginName,
						sessionInfo.getAddress(host), ErrorCodeException.getMessageOf(e)));
				return false;
			}
		}

		return hasLogon;
	}

}
