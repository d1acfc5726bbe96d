package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the software devices rest on: FileEntry's names (HiRSA) and XmlFile on Xmlp (HiRSA and HiC2nas files). */
class SoftwareFilesTest {

	@TempDir
	Path dir;

	@Test
	void fileEntryDecodesDirectoryAndFileNamesOnly() {
		// The parent is null; only the name is decoded.
		FileEntry d = new FileEntry(null, "20240102_030405678");
		assertTrue(d.decodeName());
		assertEquals(FileEntry.NAME_TYPEDIRECTORY | FileEntry.NAME_DECODEDONE, d.getNameFlags());
		// The deprecated Date constructor counts years from 1900 and months from 0, in local time:
		// 124, 0 is January 2024, matching 20240102_030405678 plus 678 ms.
		assertEquals(new Date(124, 0, 2, 3, 4, 5).getTime() + 678, d.getDate().getTime());

		FileEntry f = new FileEntry(null, "fal_dvm_10.0.0.1_20240102_030405678.jar");
		assertTrue(f.decodeName());
		// The parts come back in upper case from a lower-case name.
		assertEquals("FAL DVM 10.0.0.1 JAR", f.getType() + ' ' + f.getProduct() + ' ' + f.getAddress() + ' ' + f.getExtension());
		assertEquals(d.getDate(), f.getDate());

		// In turn: no date, no address, no milliseconds, a date of four digits.
		for (String bad : new String[] { "PRD", "FAL_DVM_20240102_030405678.jar", "20240102_030405", "FAL_DVM_x_2024_030405678.xml" }) {
			assertFalse(new FileEntry(null, bad).decodeName(), bad);
		}
		// A folder that does not exist gives null, not an empty list.
		assertNull(FileEntry.readDirectory(dir.resolve("none").toString()));
	}

	@Test
	void xmlFileBuildsTheElementTreeOrFails() throws Exception {
		Path ok = dir.resolve("ok.xml");
		// Covers a prolog, attributes in both kinds of quote, an entity, an empty element, a
		// comment and repeated tags.
		Files.writeString(ok, "<?xml version=\"1.0\"?>\n<Report a=\"1\" b='two'>\n<Event><Desc>Disk &amp; fan</Desc>\n"
				+ "<Serial/></Event>\n<Event><Desc>second</Desc></Event><Unit><!-- c --><X>x</X></Unit>\n</Report>\n");
		XmlFile xml = new XmlFile(ok.toString());
		assertTrue(xml.isSuccesful());
		XmlElement top = xml.getTopLevel();
		assertEquals("Report", top.tagName);
		assertEquals("two", top.getAttr("b"));
		// A missing attribute reads as "", not null.
		assertEquals("", top.getAttr("none"));
		XmlElement[] events = top.getSubAll("Event");
		assertEquals(2, events.length);
		assertEquals("Disk & fan", events[0].getSubFirst("Desc").text);
		assertEquals("", events[0].getSubFirst("Serial").text);
		assertEquals("second", events[1].getSubFirst("Desc").text);
		// Each child tag appears once, in the order first met, and the array ends with null.
		assertArrayEquals(new String[] { "Event", "Unit", null }, top.getSubHeads());
		assertNull(top.getSubFirst("Config"));

		Path bad = dir.resolve("bad.xml");
		Files.writeString(bad, "<Report><Event></Report>");
		// An element left open fails the whole file; so does a missing file, without an exception.
		assertFalse(new XmlFile(bad.toString()).isSuccesful());
		assertFalse(new XmlFile(dir.resolve("missing.xml").toString()).isSuccesful());
	}
}
