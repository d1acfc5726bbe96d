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
		connection.setEdition(EditionInfo.code() == 74);
		connection.setAttachmentCount(0);
		connection.authMechanism = 0;
		connection.setBcc("");
		connection.setCc("");
		connection.setDeliveryNotificationTo("");
		connection.setFirewallHost("");
		connection.setFirewallPassword("");
		connection.setFirewallPort(0);
		connection.setFirewallType(0);
		connection.setFirewallUser("");
		connection.setFrom("");
		connection.setHtmlFile("");
		connection.setImageCount(0);
		connection.importance = 0;
		connection.setMailServer("");
		connection.setMessageHtml("");
		connection.setMessageText("");
		connection.parseHtml = true;
		connection.priority = 0;
		connection.setReadReceiptTo("");
		connection.setReplyTo("");
		connection.setSendTo("");
		connection.sensitivity = 0;
		connection.setSubject("");
		connection.setTimeoutSeconds(60);
		connection.initializing = false;
		Field field = Htmlmailer.class.getDeclaredField("connection");
		field.setAccessible(true);
		field.set(mailer, connection);
		return mailer;
	}
}
