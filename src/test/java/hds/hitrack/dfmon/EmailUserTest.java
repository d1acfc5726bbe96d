package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import teltetix.HtmlmailerTestFactory;
import teltetix.SmtpTestServer;
import devices.DfArray;

/**
 * E-mail notification behind the licence check: EmailUser's report, its
 * steps after `new Htmlmailer()` run with an Htmlmailer made behind the check, mails the display page of
 * a device the monitor polled with dfStyle.css inlined and its images from the document root to a test
 * SMTP server.
 */
class EmailUserTest {

	@TempDir
	Path dir;

	/**
	 * Private steps of EmailUser are reached by reflection. A method whose name starts with
	 * "append" takes the StringBuffer body; every other step takes no arguments.
	 */
	static Object call(Object target, String method) throws Exception {
		Method m = EmailUser.class.getDeclaredMethod(method, method.startsWith("append") ? new Class<?>[] { StringBuffer.class } : new Class<?>[0]);
		m.setAccessible(true);
		// The body passed is whatever the field holds now, so the field must be set before any
		// append step is called.
		return m.invoke(target, method.startsWith("append") ? new Object[] { field(target, "body") } : new Object[0]);
	}

	static Object field(Object target, String name) throws Exception {
		Field f = EmailUser.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field f = EmailUser.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	@Test
	void deviceIncidentPageIsMailedWithItsImages() throws Exception {
		// a DF600 stand-in on an address of its own (it takes ports 2000 and 80)
		String address = "127.0.12." + (32 + new Random().nextInt(200));
		DfArray array = new DfArray(address, 2000, "DF600", false, null);
		array.start();
		try (SmtpTestServer smtp = new SmtpTestServer(null)) {
			Path docs = Path.of("Documents").toAbsolutePath();
			Files.write(dir.resolve("mail.config"), List.of("DFFileStore=" + dir.resolve("DFFILE.STORE"),
					"SecretStore=" + dir.resolve("object.dat28"), "FTPdirectory=" + dir, "LogNameTemplate=" + dir.resolve("HiTrack"),
					"HTMLdocRoot=" + docs, "IncludeLoopback=yes", "MailUser_LocalIface=lo:127.0.0.1",
					"MailUser_Source=monitor", "MailUser_Destination=127.0.0.1:" + smtp.port(),
					"MailUser_UserList=ops@site12.example;lead@site12.example"));
			Files.writeString(dir.resolve("in.csv"), "df1,Lab,,SITE12," + address + ",,,df600,-any-,,,,\n");
			// The import runs in its own JVM and must exit 0 before the monitor starts, so that
			// the stores hold the device.
			assertEquals(0, Monitor.start(dir, List.of(), "import", "in.csv", "mail.config").waitFor());
			// One full poll fills the device record the mail reports. Closing the monitor stops
			// its JVM before this JVM opens the same stores.
			try (Monitor m = new Monitor(dir, List.of(), "IncludeLoopback=yes", "QueryInterval=60")) {
				m.awaitLog("Poll Completed", 90);
			}
			// Config is read first because the store paths in mail.config must be known before the
			// data and secret stores open.
			Config.initialise();
			Config.read(dir.resolve("mail.config").toString());
			DataStore.initialise(false);
			SecurityList.initialise();
			Device device = Device.getFirst();
			// Field 5 carries the incident text, which the mail must show in bold.
			device.setField(5, "Controller 0 failed");

			// EmailUser.report() from its second line on, with the Htmlmailer made behind the check
			EmailUser mail = new EmailUser(device);
			set(mail, "mailer", HtmlmailerTestFactory.create());
			set(mail, "body", new StringBuffer());
			assertEquals(true, call(mail, "loadConfig"));
			assertEquals(true, call(mail, "appendDeviceReport"));
			assertEquals(true, call(mail, "addListeners"));
			set(mail, "localAddress", java.net.InetAddress.getByName("127.0.0.1"));
			call(mail, "resolveServerAndPort");
			assertEquals(true, call(mail, "sendMail"), mail.getResult());

			SmtpTestServer.Received got = smtp.last(30);
			assertEquals(List.of("ops@site12.example", "lead@site12.example"), got.to());
			assertEquals("Hi-Track reported error at 'df1'", got.message().getSubject());
			assertTrue(got.message().isMimeType("multipart/related"), got.message().getContentType());
			Multipart parts = (Multipart) got.message().getContent();
			String html = (String) parts.getBodyPart(0).getContent();
			assertTrue(html.contains("<strong>Controller 0 failed</strong>") && html.contains("<td>df1</td>"), html);
			String css = Files.readString(docs.resolve("dfStyle.css"));
			assertTrue(html.contains(css.lines().filter(l -> !l.isBlank()).findFirst().orElseThrow()), html);
			// each image of the page arrives inline, as the document root holds it
			assertEquals(List.of(), WebUiTest.all("(?i)src=\"?((?!cid:)[^\" >]+)", html));
			List<String> images = new ArrayList<>();
			// Part 0 is the HTML; every later part is an image.
			for (int i = 1; i < parts.getCount(); i++) {
				BodyPart image = parts.getBodyPart(i);
				// The Content-ID header is wrapped in angle brackets, which the cid: reference in
				// the page leaves out.
				assertTrue(html.contains("cid:" + image.getHeader("Content-ID")[0].replaceAll("[<>]", "")), html);
				assertArrayEquals(Files.readAllBytes(docs.resolve(image.getFileName())), image.getInputStream().readAllBytes());
				images.add(image.getFileName());
			}
			assertTrue(images.containsAll(List.of("disk_green_frame.gif", "tick.gif")), images.toString());
		} finally {
			array.stop();
		}
	}
}
