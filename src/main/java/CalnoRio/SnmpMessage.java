/*
 * Decodes one incoming SNMP v1, v2c or v3 packet and hands it to the owning session. reset loads a
 * packet and clears every field. process then runs parsing, access, request-matching, timeliness
 * and authentication checks in order and always finishes with dispatch. A check that throws is
 * kept through setError, and for reportable messages processState switches to PROCESS_ERROR;
 * discovery and time-window problems set processState without throwing. dispatch picks a session
 * callback from processState and pduType, hands the decoded varbinds to the session, and may send
 * a reply through session.execute using this message's credentials.
 */
package CalnoRio;

/**
 * Parses an incoming SNMP packet and dispatches it to the session.
 *
 */
public class SnmpMessage {
    public String contextName;
    public int port, msgId, maxSize = 0, securityModel = 0, msgFlags = 0;
    public byte[] securityEngineId = EMPTY_BYTES;
    public long engineTime = 0;
    public byte[] userName = EMPTY_BYTES;
    public String userNameString = "";
    public byte[] authParameters = EMPTY_BYTES, privParameters = EMPTY_BYTES;
    public byte[] contextEngineId = EMPTY_BYTES;
    /**
     * Defaults to 1; after a verified signature it holds the type that matched.
     */
    public int authType = 1;
    /**
     * Stay empty unless session.onDiscover fills them; parseHeader passes them to configure right
     * after that call.
     */
    public byte[] authPassword = EMPTY_BYTES, privPassword = EMPTY_BYTES;
    public SnmpManager session;

    public byte[] packet;
    /**
     * 0 means normal processing; 1 to 3 are the PROCESS_ constants.
     */
    public int processState;
    public BerReader reader, pduReader, varbindReader;
    public int requestId, errorStatus = -1, errorIndex = -1, nonRepeaters, maxRepetitions, pduType;
    public String community = "", trapEnterprise = "", agentAddress = "";
    public int snmpVersion, genericTrap = 0, specificTrap = 0, trapTimestamp = 0;
    public int varbindCount = 0;
    /**
     * Fixed at 256 entries; parseVarbinds stops there and ignores any later varbinds.
     */
    public String[] varbindNames = new String[256];
    public int[] varbindTypes = new int[256];
    public byte[][] varbindValues = new byte[256][];
    /**
     * Created once per message object, with the session as key listener, and reused across
     * packets.
     */
    public SecurityProtocol securityProtocol;
    public int securityFlags = 0;
    public BerReader scopedPduReader;
    public ComponentException error;

    public SnmpMessage(SnmpManager snmpMgr) {
        session = snmpMgr;
        securityProtocol = SecurityProtocol.create(SnmpConstants.javaVersion);
        securityProtocol.keyListener = session;
    }

    public void reset(byte[] pkt, String ctxName, int ctxPort) {
        packet = pkt;
        contextName = ctxName;
        port = ctxPort;
        msgId = 0;
        maxSize = 0;
        securityModel = 0;
        msgFlags = 0;
        securityEngineId = EMPTY_BYTES;
        engineTime = 0;
        userName = EMPTY_BYTES;
        userNameString = "";
        authParameters = privParameters = EMPTY_BYTES;
        contextEngineId = EMPTY_BYTES;
        authType = 1;
        authPassword = privPassword = EMPTY_BYTES;

        processState = 0;
        reader = new BerReader(pkt);
        pduReader = varbindReader = null;
        requestId = 0;
        errorStatus = errorIndex = -1;
        community = trapEnterprise = agentAddress = "";
        genericTrap = specificTrap = trapTimestamp = 0;
        nonRepeaters = maxRepetitions = 0;
        pduType = 0;
        snmpVersion = 0;
        varbindCount = 0;
        // New arrays are allocated rather than cleared because dispatch hands these arrays to the
        // session itself, and reusing them would overwrite data the session still holds.
        varbindNames = new String[256];
        varbindTypes = new int[256];
        varbindValues = new byte[256][];
        securityFlags = 0;
        scopedPduReader = null;
        error = null;
    }

    public int getVersionCode() {
        // Maps the wire version to the public code: 0 (v1) to 1, 1 (v2c) to 2, 3 to 3, and
        // anything else to 0.
        switch (snmpVersion) {
            case 0:
            case 1:
                return snmpVersion + 1;
            case 3:
                return snmpVersion;
            default:
                return 0;
        }
    }

    public String getTrapOid() {
        // A v1 trap is converted to a notification OID. Generic traps, or an enterprise equal to
        // the standard trap prefix, become prefix.(generic+1), so genericTrap 2 gives
        // 1.3.6.1.6.3.1.1.5.3; an enterprise-specific trap gives enterprise.6.specificTrap. Later
        // versions read the snmpTrapOID.0 varbind, which is empty if absent.
        if (snmpVersion == 0) {
            if (genericTrap != 6 || trapEnterprise.equals("1.3.6.1.6.3.1.1.5"))
                return "1.3.6.1.6.3.1.1.5" + "." + (genericTrap + 1);
            return String.valueOf(trapEnterprise) + "." + genericTrap + "." + specificTrap;
        }
        return TextCodec.toText(getVarbindValue("1.3.6.1.6.3.1.1.4.1.0"));
    }

    public int getTimeTicks() {
        if (snmpVersion == 0) return trapTimestamp;
        // parseVarbinds stores sysUpTime.0 as decimal text, so it is parsed back to an int here.
        byte[] sysUptime = getVarbindValue("1.3.6.1.2.1.1.3.0");
        return TextCodec.parseInt(sysUptime, 0, sysUptime.length);
    }

    private byte[] getVarbindValue(String oid) {
        for (int i = 0; i < varbindCount; i++)
            if (varbindNames[i].equals(oid)) return varbindValues[i];
        return EMPTY_BYTES;
    }

    public void parseHeader() throws ComponentException {
        try { reader.parse(); }
        catch (BerException e) {
            // Parse error code 447 is reported as a possibly too-small receive buffer; building
            // that message requires the session to be a UdpPort.
            if (e.code == 447)
                throw new SnmpException(SnmpException.BUFFER_TOO_SMALL,
                    "Buffer size (" + ((UdpPort) session).bufferSize + ") might be too small.");
            throw e;
        }
        snmpVersion = reader.getInt(0);
        switch (snmpVersion) {
            case 0:
            case 1:
                community = TextCodec.decodeText(reader.getBytes(1));
                pduReader = reader.getChild(2);
                break;

            case 3:
                BerReader headerReader = reader.getChild(1);
                msgId = headerReader.getInt(0);
                maxSize = headerReader.getInt(1);
                // Only the first byte of the flags string is kept; below, bit 0 means
                // authenticated, bit 1 private and bit 2 reportable.
                msgFlags = headerReader.getBytes(2)[0];
                securityModel = headerReader.getInt(3);
                if (securityModel != 3)
                    throw new SnmpException(SnmpException.UNSUPPORTED_SECURITY_MODEL,
                        "Security model used in incoming packed is not supported.");

                // The security parameters arrive as an octet string that wraps its own BER
                // sequence, so they are parsed separately.
                BerReader usmSecurityReader = new BerReader(reader.getBytes(2));
                usmSecurityReader.parse();
                securityEngineId = usmSecurityReader.getBytes(0);
                // The two integers are combined into one long: the first fills the upper 32 bits
                // and the second, taken unsigned, the lower; for example 2 and 100 give
                // 8589934692.
                engineTime = ((long)usmSecurityReader.getInt(1) << 32) + ((long)usmSecurityReader.getInt(2) & 0xFFFFFFFFL);
                userName = usmSecurityReader.getBytes(3);
                userNameString = TextCodec.toText(userName);
                authParameters = usmSecurityReader.getBytes(4);
                privParameters = usmSecurityReader.getBytes(5);

                // Only a named user triggers onDiscover, which may fill the passwords and auth
                // type before the protocol is configured with them.
                if (userName.length > 0) {
                    session.onDiscover(this);
                    securityProtocol.configure(securityEngineId, authType, authPassword, privPassword);
                }

                decryptScopedPdu();

                contextEngineId = scopedPduReader.getBytes(0);
                // The context name is read but not stored.
                scopedPduReader.getBytes(1);
                pduReader = scopedPduReader.getChild(2);
                break;

            default:
                throw new SnmpException(SnmpException.UNSUPPORTED_VERSION,
                    "Unsupported SNMP version (" + snmpVersion + ").");
        }
    }

    public void parsePdu() throws ComponentException {
        pduType = pduReader.tag;
        // PDU tags: 160 Get, 161 GetNext, 162 Response, 163 Set, 164 v1 Trap, 165 GetBulk, 166
        // Inform, 167 v2 Trap, 168 Report. Response, Inform and Report read the error fields, then
        // share the request-id and varbind layout of the requests.
        switch (pduType) {
            case 162:
            case 166:
            case 168:
                errorStatus = pduReader.getInt(1);
                errorIndex = pduReader.getInt(2);
                // falls through
            case 160:
            case 161:
            case 163:
                requestId = pduReader.getInt(0);
                varbindReader = pduReader.getChild(3);
                break;

            case 164:
            case 167:
                // A v1 trap has its own layout with no request-id, so requestId is set to -1.
                if (snmpVersion == 0) {
                    requestId = -1;
                    trapEnterprise = pduReader.getOid(0);
                    agentAddress = pduReader.getIpAddress(1);
                    genericTrap = pduReader.getInt(2);
                    specificTrap = pduReader.getInt(3);
                    trapTimestamp = pduReader.getInt(4);
                    varbindReader = pduReader.getChild(5);
                } else {
                    requestId = pduReader.getInt(0);
                    varbindReader = pduReader.getChild(3);
                }
                break;

            case 165:
                requestId = pduReader.getInt(0);
                // For GetBulk the two middle slots hold non-repeaters and max-repetitions instead
                // of the error fields.
                nonRepeaters = pduReader.getInt(1);
                maxRepetitions = pduReader.getInt(2);
                varbindReader = pduReader.getChild(3);
                break;

            default:
                throw new SnmpException(SnmpException.UNKNOWN_PDU_TYPE, "Unknown PDU type.");
        }

        parseVarbinds(varbindReader);
    }

    /**
     * Stores each value as bytes: numbers as decimal text, OIDs and IP addresses as dotted text,
     * NULL as empty, the three exception tags as fixed error strings, and any other type as raw
     * content.
     */
    public void parseVarbinds(BerReader reader) throws ComponentException {
        varbindCount = 0;
        do {
            BerReader varbind;
            try { varbind = reader.getChild(varbindCount); }
            catch (ComponentException e) {
                // Code 447 from getChild marks the end of the list; any other error propagates.
                if (e.code == 447) break;
                throw e;
            }
            varbindNames[varbindCount] = varbind.getOid(0);
            int vbtype = varbindTypes[varbindCount] = varbind.getType(1);
            switch (vbtype) {
                case 2:
                    varbindValues[varbindCount] = longToBytes(varbind.getInt(1));
                    break;

                case 4:
                    varbindValues[varbindCount] = varbind.getBytes(1);
                    break;

                case 6:
                    varbindValues[varbindCount] = TextCodec.toBytes(varbind.getOid(1));
                    break;

                case 5:
                    varbindValues[varbindCount] = EMPTY_BYTES;
                    break;

                case 64:
                    try { varbindValues[varbindCount] = TextCodec.toBytes(varbind.getIpAddress(1)); }
                    catch (Exception e) {
                        throw new SnmpException(SnmpException.BAD_IP_FORMAT);
                    }
                    break;

                case 65:
                case 66:
                case 67:
                case 71:
                    // The unsigned 32-bit types are widened to long before conversion, so values
                    // above 2^31 stay positive.
                    varbindValues[varbindCount] = longToBytes(varbind.getUnsigned(1));
                    break;

                case 70:
                    // Counter64 is printed as unsigned, so values with the top bit set do not turn
                    // negative.
                    varbindValues[varbindCount] = TextCodec.toBytes(Long.toUnsignedString(varbind.getCounter64(1)));
                    break;

                case 128:
                    varbindValues[varbindCount] = TextCodec.encodeText("Error: noSuchObject");
                    break;

                case 129:
                    varbindValues[varbindCount] = TextCodec.encodeText("Error: noSuchInstance");
                    break;

                case 130:
                    varbindValues[varbindCount] = TextCodec.encodeText("Error: endOfMibView");
                    break;

                default:
                    varbindValues[varbindCount] = varbind.getBytes(1);
            }
        } while (++varbindCount < 256);
    }

    private static byte[] longToBytes(long value) {
        return TextCodec.toBytes(String.valueOf(value));
    }

    private void decryptScopedPdu() throws ComponentException {
        int exception = 0;
        // Non-empty privacy parameters mean the scoped PDU is encrypted and needs privPassword. A
        // BER parse failure after decryption becomes DECRYPTION_FAILED; errors thrown by
        // decryptData itself pass through unchanged.
        if (privParameters.length != 0) {
            if (privPassword.length != 0) {
                scopedPduReader = new BerReader(securityProtocol.decryptData(reader.getBytes(3), privParameters));
                try { scopedPduReader.parse(); }
                catch (ComponentException e) { exception = SnmpException.DECRYPTION_FAILED; }
            } else exception = SnmpException.NO_PRIV_PASSWORD;
        } else scopedPduReader = reader.getChild(3);
        if (exception != 0) throw new SnmpException(exception);
    }

    public void checkAccess() throws ComponentException {
        // Role 0 accepts every PDU. Role 1 accepts responses, traps, informs and reports, and role
        // 2 accepts get, get-next, set, get-bulk and reports. Any other role or type is refused.
        if (session.role == 0) return;
        if (session.role == 1) switch (pduType) {
            case 162:
            case 164:
            case 166:
            case 167:
            case 168:
                return;
        }
        else if (session.role == 2) switch (pduType) {
            case 160:
            case 161:
            case 163:
            case 165:
            case 168:
                return;
        }
        throw new SnmpException(SnmpException.OPERATION_NOT_PERMITTED,
            "Operation not permited in curent role.");
    }

    public void checkTimeliness() {
        if (snmpVersion != 3) return;
        long timeBase = 0;
        byte[] authEngine = EMPTY_BYTES;
        // For requests and informs the local engine is authoritative, so the local time base and
        // context engine id apply; for responses, reports and traps the remote engine's offset and
        // id apply.
        switch (pduType) {
            case 160:
            case 161:
            case 163:
            case 165:
            case 166:
                timeBase = session.localTimeBase;
                authEngine = session.contextEngineId;
                break;

            case 162:
            case 168:
                timeBase = session.remoteTimeOffset;
                authEngine = session.authoritativeEngineId;
                break;

            case 164:
            case 167:
                timeBase = session.remoteTimeOffset;
                authEngine = session.authoritativeEngineId;
                break;
        }

        // A missing or unmatched engine id is not an error here; it flags the message for
        // discovery handling in dispatch.
        if (securityEngineId.length == 0 || !ByteArrayBuilder.bytesEqual(authEngine, securityEngineId)) {
            processState = PROCESS_DISCOVERY;
            return;
        }
        if ((msgFlags & 1) != 0) {
            // Only authenticated messages are time-checked. Example: engineTime 1000, authTime
            // 1200 and retryTimeout 150 give 1150 < 1200, a time error; engineTime 0 always fails.
            long authTime = System.currentTimeMillis() / 1000 + timeBase;
            if (engineTime + session.retryTimeout < authTime ||
                authTime + session.retryTimeout < engineTime || engineTime == 0)
            { processState = PROCESS_TIMEERROR; return; }
            // Reference comparison, which is true in the remote-engine branches above.
            if (authEngine == session.authoritativeEngineId) {
                session.remoteTimeOffset = authTime - System.currentTimeMillis() / 1000;
                // Kept nonzero; dispatch does the same when it sets this offset.
                if (session.remoteTimeOffset == 0) session.remoteTimeOffset++;
            }
        }
    }

    public void checkContext(String remoteIP, int remotePort) throws ComponentException {
        if (!session.cachingEnabled && session.pendingOperation == 0) return;
        // the outcome is computed but not acted upon
        boolean couldBeResponse =
            remoteIP.equals(session.getRemoteHost()) && remotePort == ((UdpPort) session).remotePort;
        if (snmpVersion == 3)
            couldBeResponse &=
                (userName.length == 0 || session.localizedKey.length == 0 || ByteArrayBuilder.bytesEqual(userName, session.localizedKey)) &
                (session.authoritativeEngineId.length == 0 || ByteArrayBuilder.bytesEqual(securityEngineId, session.authoritativeEngineId));
    }

    public void checkRequestMatch() throws ComponentException {
        // Matching is checked only while an operation is pending, and traps are never matched
        // against a request.
        if (session.pendingOperation == 0 ||
            pduType == 167 || pduType == 164) return;
        // A v3 message must also carry the msgId saved in session.savedRequestId.
        if (snmpVersion == 3 && msgId != session.savedRequestId)
            throw new SnmpException(SnmpException.BAD_PACKET);
        // a v3 Report goes by its msgID: an agent may report before it has read the request-id
        if (requestId != session.savedMessageId && (snmpVersion != 3 || pduType != 168))
            throw new SnmpException(SnmpException.BAD_PACKET);
        // Marks the pending operation answered, which also lets process pass later errors to
        // session.reportError.
        session.responseReceived = true;
        session.wakeWaiters();
    }

    public void verifyAuthentication() throws ComponentException {
        if (snmpVersion != 3) return;
        // The checks run in this order, so a signed packet with no local password is reported
        // before a missing signature.
        boolean securedPacket = (msgFlags & 1) != 0;
        if (!securedPacket && authPassword.length > 0)
            throw new SnmpException(SnmpException.UNSIGNED_MESSAGE,
                "An authenticated message was expected, but the received message is not signed.");
        if (securedPacket && authPassword.length == 0)
            throw new SnmpException(SnmpException.AUTH_NO_PASSWORD,
                "User authentication failed (incoming packet claims to be signed but local user credentials do not provide an authentication password).");
        if (securedPacket && authParameters.length == 0)
            throw new SnmpException(SnmpException.AUTH_NO_SIGNATURE,
                "User authentication failed (incoming packet claims to be signed but it is missing the signature).");

        // A signed packet without a user name passes only during discovery, and only for a Report
        // or a Get.
        if (securedPacket && userName.length == 0) {
            if (processState == PROCESS_DISCOVERY && (pduType == 168 ||
                pduType == 160)) return;
            else throw new SnmpException(SnmpException.AUTH_SIGNATURE_FAILED,
                "User authentication failed (signature of incoming packet could not be verified with the local user credentials).");
        }

        if (securedPacket) {
            // The signature field is overwritten in packet itself with the 12 bytes of
            // ScratchBuffers.block12, and the MAC is then recomputed over the whole packet, so
            // this call changes packet.
            int authOffset = new ByteArrayBuilder().put(packet).indexOf(authParameters);
            System.arraycopy(ScratchBuffers.block12, 0, packet, authOffset, 12);
            if (!securityProtocol.verifySignature(packet, authParameters))
                throw new SnmpException(SnmpException.AUTH_SIGNATURE_FAILED,
                    "User authentication failed (signature of incoming packet could not be verified with the local user credentials).");
            // Takes the auth type that verifySignature matched; securityFlags bit 0 marks an
            // authenticated message and bit 1 a private one.
            authType = securityProtocol.authType;
            securityFlags = 1;
            if ((msgFlags & 2) != 0) securityFlags |= 2;
        }
    }

    public void dispatch() {
        int response = 0;
        // The discovery and time-error states handle a Get or a Report, and the error state only a
        // Get; any other PDU in these states is dropped with a BAD_PACKET notice and no reply.
        switch (processState) {
            case PROCESS_DISCOVERY:
                if (pduType == 160) {
                    // canceled is an in/out flag: for a Get it starts as the reportable bit, and
                    // if the handler leaves it set a reply of kind 10 is sent.
                    boolean[] canceled = new boolean[] { (msgFlags & 4) != 0 };
                    session.onProgress(this, canceled);
                    setError(null);
                    if (canceled[0]) response = 10;
                }
                else if (pduType == 168) {
                    // For a Report it starts true only while pending operation 8 is in progress;
                    // if it is still true after the handler, the sender's engine id is adopted.
                    boolean[] canceled = new boolean[] { session.pendingOperation == 8 };
                    session.onWarn(this, canceled);
                    setError(null);
                    if (!canceled[0]) break;
                    session.authoritativeEngineId = securityEngineId;
                }
                else {
                    session.onVariableUpdate(SnmpException.BAD_PACKET, "Invalid or unknown EngineId in packet. Packet ignored.");
                    return;
                }
                break;

            case PROCESS_TIMEERROR:
                if (pduType == 160) {
                    boolean[] canceled = new boolean[] { (msgFlags & 4) != 0 };
                    session.onNotify(this, canceled);
                    setError(null);
                    if (canceled[0]) response = 10;
                }
                else if (pduType == 168) {
                    boolean[] canceled = new boolean[] { session.pendingOperation == 9 };
                    session.onComplete(this, canceled);
                    setError(null);
                    if (!canceled[0]) break;
                    // Adopts the sender's clock as the remote offset, kept nonzero.
                    session.remoteTimeOffset = engineTime - System.currentTimeMillis() / 1000;
                    if (session.remoteTimeOffset == 0) session.remoteTimeOffset++;
                }
                else {
                    session.onVariableUpdate(SnmpException.BAD_PACKET, "Invalid packet timing paramters. Packet ignored.");
                    return;
                }
                break;

            case PROCESS_ERROR:
                // process sets PROCESS_ERROR only for reportable messages; a reply of kind 11 is
                // sent when the handler leaves the flag set.
                if (pduType == 160) {
                    boolean[] canceled = new boolean[] { (msgFlags & 4) != 0 };
                    session.onPduSent(this, canceled);
                    setError(null);
                    if (canceled[0]) response = 11;
                }
                else {
                    session.onVariableUpdate(SnmpException.BAD_PACKET, "Malformed packet. Ignored.");
                    return;
                }
                break;

            default:
                // A failed message skips delivery; its error is reported through onPduSent below.
                if (error != null) break;
                session.objectCount = varbindCount;
                session.objectNames = varbindNames;
                session.objectTypes = varbindTypes;
                session.objectValues = varbindValues;
                session.errorStatus = errorIndex;
                session.errorIndex = errorStatus;
                // Requests and informs get reply kind 4; responses, traps and reports only invoke
                // their callbacks.
                switch (pduType) {
                    case 162:
                        session.onResponseReceived(this);
                        break;
                    case 166:
                        session.onInform(this);
                        response = 4;
                        break;
                    case 164:
                    case 167:
                        session.onTrap(this);
                        break;
                    case 168:
                        session.onError(this);
                        break;
                    case 160:
                        session.onFinish(this);
                        response = 4;
                        break;
                    case 163:
                        session.onStatusChanged(this);
                        response = 4;
                        break;
                    case 161:
                        session.onEnd(this);
                        response = 4;
                        break;
                    case 165:
                        session.onStart(this);
                        response = 4;
                        break;
                    default:
                        errorStatus = -1;
                }
        }
        // An error that is still set after dispatch's own setError(null) calls goes to onPduSent
        // with a false flag.
        if (error != null) session.onPduSent(this, new boolean[] { false });
        // A reply copies this message's version, ids, user name, credentials and auth type into
        // the session. Without caching, the reply is addressed back to the packet's source host
        // and port. Errors while sending are reported, not thrown.
        if (response != 0) try {
            session.setVersion(getVersionCode());
            session.requestId = msgId;
            session.messageId = requestId;
            session.setLocalizedKey(userName);
            session.setSecurityModel(authType);
            session.setAuthPassword(authPassword);
            session.setPrivPassword(privPassword);
            if (!session.cachingEnabled) {
                session.setAddress(contextName);
                session.setRemotePort(port);
            }
            session.errorIndex = this.errorStatus;
            session.errorStatus = this.errorIndex;
            session.execute(response);
        } catch (ComponentException e) {
            session.onVariableUpdate(e.code, e.getMessage());
        }
    }

    public void process() {
        // The order matters because each step relies on fields set by earlier ones; for example,
        // checkAccess and checkTimeliness need pduType from parsePdu.
        try {
            parseHeader();
            checkContext(contextName, port);
            parsePdu();
            checkAccess();
            checkRequestMatch();
            checkTimeliness();
            verifyAuthentication();
        } catch (ComponentException e) {
            // Errors that arrive after a pending operation got its response are also passed to
            // session.reportError.
            if (session.pendingOperation != 0 && session.responseReceived) {
                session.reportError(e);
            }
            setError(e);
            // msgFlags is still 0 if the header failed to parse, so such packets never reach
            // PROCESS_ERROR.
            if ((msgFlags & 4) != 0) processState = PROCESS_ERROR;
        }
        dispatch();
    }

    public void setError(ComponentException error) {
        // Keeps the first error, while null always clears it; setError(A) then setError(B) leaves
        // A, and a later setError(null) leaves null.
        if (this.error == null || error == null) this.error = error;
    }

    private static final byte[] EMPTY_BYTES = new byte[0];

    private static final int PROCESS_DISCOVERY = 1;
    private static final int PROCESS_TIMEERROR = 2;
    private static final int PROCESS_ERROR = 3;
}
