package teltetix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Test scope: a stand-in SNMP agent (SNMP4J) on 127.0.0.1, any free port (or a given address). It answers GET,
 * GETNEXT, GETBULK and SET from {@link #table}: v1 and v2c with any community, v3 for the
 * users added with {@link #addMd5User}. {@link #snmp} can also send traps and informs.
 * {@link #load} fills the table from a file in snmpwalk -On form ({@code .OID = TYPE: value}).
 */
public class SnmpTableAgent implements CommandResponder, AutoCloseable {

    public final TreeMap<OID, Variable> table = new TreeMap<>();
    public final USM usm;
    public final Snmp snmp;
    /** The last request answered. */
    public volatile PDU lastRequest;
    private final DefaultUdpTransportMapping transport;

    public SnmpTableAgent() throws IOException {
        this("127.0.0.1/0");
    }

    /** An agent on the given UDP address, {@code ip/port}. */
    public SnmpTableAgent(String address) throws IOException {
        SecurityProtocols protocols = SecurityProtocols.getInstance().addDefaultProtocols();
        protocols.addAuthenticationProtocol(new AuthMD5());
        usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 1);
        MessageDispatcher dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        transport = new DefaultUdpTransportMapping(new UdpAddress(address));
        snmp = new Snmp(dispatcher, transport);
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    public int port() {
        return transport.getListenAddress().getPort();
    }

    public void addMd5User(String user, String password) {
        usm.addUser(new UsmUser(new OctetString(user), AuthMD5.ID, new OctetString(password), null, null));
    }

    /** Replaces the table with the lines of an snmpwalk -On file ('#' lines are comments). */
    public synchronized void load(Path walk) throws IOException {
        table.clear();
        for (String line : Files.readAllLines(walk))
            if (!line.isBlank() && !line.startsWith("#")) put(line);
    }

    /** Sets one object from an snmpwalk line: {@code .1.3.6.1.2.1.1.5.0 = STRING: "sw1"}. */
    public synchronized void put(String line) {
        String[] oid = line.split(" = ", 2), typed = oid[1].split(": ", 2);
        String value = typed.length < 2 ? "" : typed[1].trim();
        Variable variable = switch (typed[0].trim()) {
            case "INTEGER" -> new Integer32(Integer.parseInt(value.replaceAll(".*\\(|\\)", "")));
            case "STRING" -> new OctetString(value.replaceAll("^\"|\"$", ""));
            case "Hex-STRING" -> OctetString.fromHexString(value.replace(' ', ':'));
            case "OID" -> new OID(value.substring(1));
            case "Gauge32" -> new Gauge32(Long.parseLong(value));
            case "Counter32" -> new Counter32(Long.parseLong(value));
            case "Counter64" -> new Counter64(Long.parseLong(value));
            case "Timeticks" -> new TimeTicks(Long.parseLong(value.replaceAll("\\((\\d+)\\).*", "$1")));
            case "IpAddress" -> new IpAddress(value);
            default -> throw new IllegalArgumentException(line);
        };
        table.put(new OID(oid[0].trim().substring(1)), variable);
    }

    public synchronized <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        int type = request.getType();
        if (type != PDU.GET && type != PDU.GETNEXT && type != PDU.GETBULK && type != PDU.SET) return;
        lastRequest = request;
        List<? extends VariableBinding> in = request.getVariableBindings();
        List<VariableBinding> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            OID oid = in.get(i).getOid();
            if (type == PDU.SET) table.put(oid, in.get(i).getVariable());
            if (type == PDU.GET || type == PDU.SET) out.add(new VariableBinding(oid, table.getOrDefault(oid, Null.noSuchObject)));
            int repeat = type == PDU.GETNEXT ? 1 : type != PDU.GETBULK ? 0
                : i < request.getNonRepeaters() ? 1 : request.getMaxRepetitions();
            for (int r = 0; r < repeat; r++) {
                Map.Entry<OID, Variable> next = table.higherEntry(oid);
                out.add(next == null ? new VariableBinding(oid, Null.endOfMibView) : new VariableBinding(next.getKey(), next.getValue()));
                oid = out.get(out.size() - 1).getOid();
            }
        }
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        response.setVariableBindings(out);
        for (int i = 0; i < out.size(); i++)
            if (event.getMessageProcessingModel() == MessageProcessingModel.MPv1 && out.get(i).getVariable().isException()) {
                response.setVariableBindings(in);
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
                break;
            }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        event.setProcessed(true);
    }

    public void close() throws IOException {
        snmp.close();
    }
}
