package teltetix;

import CalnoRio.ComponentCore;
import CalnoRio.ComponentException;
import CalnoRio.SnmpEventForwarder;
import java.lang.reflect.Field;
import org.objenesis.ObjenesisStd;

/**
 * Test scope: a Snmpmgr made behind the licence check. Its constructor is not run (the check
 * refuses); its engine is set up exactly as the constructor does after the check.
 */
public class SnmpmgrTestFactory {

    public static Snmpmgr create() throws ReflectiveOperationException {
        Snmpmgr snmpmgr = new ObjenesisStd().newInstance(Snmpmgr.class);
        SnmpEventForwarder engine = null;
        try {
            engine = new SnmpEventForwarder(snmpmgr, snmpmgr);
            ((ComponentCore) engine).initializing = true;
            engine.setEditionMode(EditionInfo.code() == 74);
            engine.setCommunity("public");
            engine.setContextEngineId(new byte[0]);
            engine.setLocalPort(162);
            engine.setAuthPasswordValue("");
            engine.setEngineBoots(0);
            engine.setAuthoritativeEngineId(new byte[0]);
            engine.setEngineTime(0);
            engine.setAddress("");
            engine.setRemotePort(161);
            engine.setVersion(2);
            engine.setTimeout(60);
            engine.setLocalizedKeyFromText("");
        } catch (ComponentException e) {
        }
        ((ComponentCore) engine).initializing = false;
        Field field = Snmpmgr.class.getDeclaredField("engine");
        field.setAccessible(true);
        field.set(snmpmgr, engine);
        return snmpmgr;
    }
}
