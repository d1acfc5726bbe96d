package teltetix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

/** Snmpmgr as a library, begun behind the licence check, against a stand-in agent. */
class SnmpmgrTest {

    static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0", SUBTREE = "1.3.6.1.4.1.99999.1", AFTER = "1.3.6.1.4.1.99999.2.0";
    static SnmpTableAgent agent;
    final List<EventObject> events = new ArrayList<>();
    Snmpmgr mgr;

    @BeforeAll
    static void startAgent() throws Exception {
        agent = new SnmpTableAgent();
        agent.table.put(new OID(SYS_DESCR), new OctetString("stand-in switch"));
        agent.table.put(new OID("1.3.6.1.2.1.1.3.0"), new TimeTicks(4200));
        agent.table.put(new OID(SUBTREE + ".1"), new OctetString("fan"));
        agent.table.put(new OID(SUBTREE + ".2"), new Counter32(4000000000L));
        agent.table.put(new OID(SUBTREE + ".3"), new Counter64(-1L));
        agent.table.put(new OID(AFTER), new Integer32(7));
        agent.addMd5User("tester", "maplesyrup");
    }

    @AfterAll
    static void stopAgent() throws Exception {
        agent.close();
    }

    @AfterEach
    void deactivate() throws Exception {
        if (mgr != null) mgr.setActive(false);
    }

    /** An active Snmpmgr on a free port of 127.0.0.1, its events recorded in events. */
    Snmpmgr manager(int version, int remotePort) throws Exception {
        mgr = SnmpmgrTestFactory.create();
        mgr.addSnmpmgrEventListener((SnmpmgrEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { SnmpmgrEventListener.class }, (proxy, method, args) -> events.add((EventObject) args[0])));
        mgr.setLocalHost("127.0.0.1");
        mgr.setLocalPort(0);
        mgr.setRemoteHost("127.0.0.1");
        mgr.setRemotePort(remotePort);
        mgr.setTimeout(5);
        mgr.setSNMPVersion(version);
        mgr.setActive(true);
        return mgr;
    }

    <T> List<T> events(Class<T> type) {
        return events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    String value(int index) throws TelteTixException {
        return new String(mgr.getObjValue(index));
    }

    @Test
    void v1GetOfTwoOidsThenNoSuchName() throws Exception {
        manager(Snmpmgr.snmpverV1, agent.port());
        mgr.setObjCount(2);
        mgr.setObjId(1, SYS_DESCR);
        mgr.setObjId(2, "1.3.6.1.2.1.1.3.0");
        mgr.sendGetRequest();
        assertEquals("stand-in switch", value(1));
        assertEquals(Snmpmgr.otTimeTicks, mgr.getObjType(2));
        assertEquals("4200", value(2));
        assertEquals(1, events(SnmpmgrResponseEvent.class).size());

        mgr.setObjCount(2);
        mgr.setObjId(1, "1.3.6.1.2.1.1.9.0");
        mgr.setObjId(2, SYS_DESCR);
        mgr.sendGetRequest();
        assertEquals(2, mgr.getErrorStatus());
        assertEquals(1, mgr.getErrorIndex());
        assertEquals("noSuchName", mgr.getErrorDescription());
    }

    @Test
    void v2cWalkGetBulkAndSet() throws Exception {
        manager(Snmpmgr.snmpverV2c, agent.port());
        List<String> walked = new ArrayList<>();
        mgr.setObjCount(1);
        mgr.setObjId(1, SUBTREE);
        // each GETNEXT goes on from the previous response, and asks with a NULL value
        for (mgr.sendGetNextRequest(); mgr.getObjId(1).startsWith(SUBTREE + "."); mgr.sendGetNextRequest()) {
            assertEquals(SMIConstants.SYNTAX_NULL, agent.lastRequest.get(0).getVariable().getSyntax());
            walked.add(value(1));
        }
        assertEquals(List.of("fan", "4000000000", new BigInteger("18446744073709551615").toString()), walked);
        assertEquals(AFTER, mgr.getObjId(1));

        mgr.setObjCount(1);
        mgr.setObjId(1, SUBTREE);
        mgr.sendGetBulkRequest(0, 2);
        assertEquals(2, mgr.getObjCount());
        assertEquals(SUBTREE + ".2", mgr.getObjId(2));
        assertEquals(Snmpmgr.otCounter32, mgr.getObjType(2));

        mgr.setObjCount(2);
        mgr.setObjId(1, SUBTREE + ".1");
        mgr.setObjValue(1, "pump");
        mgr.setObjId(2, AFTER);
        mgr.setObjType(2, Snmpmgr.otInteger);
        mgr.setObjValue(2, "-42");
        mgr.sendSetRequest();
        assertEquals(new OctetString("pump"), agent.table.get(new OID(SUBTREE + ".1")));
        assertEquals(new Integer32(-42), agent.table.get(new OID(AFTER)));
        assertEquals("-42", value(2));
    }

    @Test
    void v3AuthNoPrivMd5DiscoverThenGet() throws Exception {
        manager(Snmpmgr.snmpverV3, agent.port());
        mgr.setAuthenticationProtocol(Snmpmgr.authpHMACMD596);
        mgr.setUser("tester");
        mgr.setPassword("maplesyrup");
        mgr.discover();
        assertArrayEquals(agent.usm.getLocalEngineID().getValue(), mgr.getRemoteEngineId());
        assertEquals(2, events(SnmpmgrDiscoveryResponseEvent.class).size());

        mgr.setObjCount(1);
        mgr.setObjId(1, SYS_DESCR);
        mgr.sendGetRequest();
        assertEquals("stand-in switch", value(1));
        SnmpmgrResponseEvent response = events(SnmpmgrResponseEvent.class).get(0);
        assertEquals("tester", response.user);
        assertEquals(1, response.securityLevel);
    }

    @Test
    void requestToSilentPortTimesOut() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            manager(Snmpmgr.snmpverV2c, silent.getLocalPort());
            mgr.setTimeout(1);
            mgr.setObjCount(1);
            mgr.setObjId(1, SYS_DESCR);
            assertEquals("Timeout.", assertThrows(TelteTixException.class, mgr::sendGetRequest).getMessage());
        }
    }

    @Test
    void trapsAndInformsArriveOnDoEvents() throws Exception {
        manager(Snmpmgr.snmpverV2c, agent.port());
        CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + mgr.getLocalPort()), new OctetString("public"));
        target.setVersion(SnmpConstants.version2c);
        PDU trap = new PDU();
        trap.setType(PDU.TRAP);
        trap.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(777)));
        trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, SnmpConstants.linkDown));
        agent.snmp.send(trap, target);
        PDUv1 v1Trap = new PDUv1();
        v1Trap.setEnterprise(new OID("1.3.6.1.4.1.99999"));
        v1Trap.setAgentAddress(new IpAddress("127.0.0.1"));
        v1Trap.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        v1Trap.setSpecificTrap(7);
        v1Trap.setTimestamp(888);
        target.setVersion(SnmpConstants.version1);
        agent.snmp.send(v1Trap, target);
        CompletableFuture<PDU> informAnswer = new CompletableFuture<>();
        trap.setType(PDU.INFORM);
        target.setVersion(SnmpConstants.version2c);
        target.setTimeout(5000);
        agent.snmp.send(trap, target, null, new ResponseListener() {
            public <A extends Address> void onResponse(ResponseEvent<A> event) {
                informAnswer.complete(event.getResponse());
            }
        });

        for (int i = 0; i < 100 && events(SnmpmgrInformRequestEvent.class).isEmpty(); i++) mgr.doEvents();
        List<SnmpmgrTrapEvent> traps = events(SnmpmgrTrapEvent.class);
        assertEquals(List.of("1.3.6.1.6.3.1.1.5.3", "1.3.6.1.4.1.99999.6.7"), List.of(traps.get(0).trapOID, traps.get(1).trapOID));
        assertEquals(List.of(777, 888), List.of(traps.get(0).timeStamp, traps.get(1).timeStamp));
        assertEquals(List.of(2, 1), List.of(traps.get(0).SNMPVersion, traps.get(1).SNMPVersion));
        assertEquals(agent.port(), traps.get(0).sourcePort);
        assertEquals(PDU.noError, informAnswer.get(5, TimeUnit.SECONDS).getErrorStatus());
        assertEquals(0, events(SnmpmgrErrorEvent.class).size());
    }

    @Test
    void constructorIsRefusedByTheLicenceCheck() {
        assertTrue(assertThrows(IllegalStateException.class, () -> new Snmpmgr()).getMessage().contains("not licensed"));
    }
}
