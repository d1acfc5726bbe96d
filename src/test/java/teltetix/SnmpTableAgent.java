package teltetix;

import java.io.IOException;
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
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Test scope: a stand-in SNMP agent (SNMP4J) on 127.0.0.1, any free port. It answers GET,
 * GETNEXT, GETBULK and SET from {@link #table}: v1 and v2c with any community, v3 for the
 * users added with {@link #addMd5User}. {@link #snmp} can also send traps and informs.
 */
public class SnmpTableAgent implements CommandResponder, AutoCloseable {

    public final TreeMap<OID, Variable> table = new TreeMap<>();
    public final USM usm;
    public final Snmp snmp;
    /** The last request answered. */
    public volatile PDU lastRequest;
    private final DefaultUdpTransportMapping transport;

    public SnmpTableAgent() throws IOException {
        SecurityProtocols protocols = SecurityProtocols.getInstance().addDefaultProtocols();
        protocols.addAuthenticationProtocol(new AuthMD5());
        usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 1);
        MessageDispatcher dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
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
