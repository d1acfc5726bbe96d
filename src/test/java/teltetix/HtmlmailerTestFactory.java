package teltetix;

import CalnoRio.HtmlMailEngine;
import java.lang.reflect.Field;
import org.objenesis.ObjenesisStd;

/**
 * Test scope: an Htmlmailer made behind the licence check. Its constructor is not run (the check
 * refuses); its engine is set up exactly as the constructor does after the check.
 */
public class HtmlmailerTestFactory {

	public static Htmlmailer create() throws Exception {
		Htmlmailer mailer = new ObjenesisStd().newInstance(Htmlmailer.class);
		HtmlMailEngine connection = new HtmlMailEngine(mailer, mailer);
		connection.initializing = true;
		connection.f(EditionInfo.code() == 74);
		connection.b(0);
		connection.i_5 = 0;
		connection.r("");
		connection.q("");
		connection.y("");
		connection.aq("");
		connection.as("");
		connection.l(0);
		connection.m(0);
		connection.ar("");
		connection.o("");
		connection.ay("");
		connection.s(0);
		connection.aa_4 = 0;
		connection.n("");
		connection.b("");
		connection.d("");
		connection.a = true;
		connection.z = 0;
		connection.aa("");
		connection.s("");
		connection.p("");
		connection.ab = 0;
		connection.u("");
		connection.u(60);
		connection.initializing = false;
		Field field = Htmlmailer.class.getDeclaredField("connection");
		field.setAccessible(true);
		field.set(mailer, connection);
		return mailer;
	}
}
