package CalnoRio;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Htmlmailer's engine: the MIME message (the HTML with its images inline as cid: parts,
 * MessageText as its text alternative, the attachments) sent by the SMTP layer SmtpEngine,
 * whose events go to Htmlmailer (MailEventSink). Lists are 1-based. Each member says which
 * property or method of Htmlmailer it serves.
 */
public class HtmlMailEngine extends SmtpEngine {

	/**
	 * Group 1 is everything up to and including "src=", and group 2 is the value: double-quoted,
	 * single-quoted, or bare up to whitespace or '>'.
	 */
	private static final Pattern IMG_SRC = Pattern.compile(
			"(<img\\b[^>]*?\\bsrc\\s*=\\s*)(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Index 0 is empty, so an unspecified value writes no header, since header() skips empty
	 * values.
	 */
	private static final String[] IMPORTANCE = { "", "High", "Normal", "Low" };
	private static final String[] PRIORITY = { "", "3 (Normal)", "1 (Urgent)", "5 (Non-Urgent)" };
	private static final String[] SENSITIVITY = { "", "Personal", "Private", "Company-Confidential" };

	/** ParseHTML: MessageHTML's images are listed and sent inline. */
	public boolean parseHtml = true;
	/** DeliveryNotificationTo: the Return-Receipt-To header. */
	public String deliveryNotificationTo = "";
	/** ReadReceiptTo: the Disposition-Notification-To header. */
	public String readReceiptTo = "";
	/** HTMLFile. */
	public String htmlFile = "";
	/** Importance: 0 unspecified, 1 high, 2 normal, 3 low. */
	public int importance;
	/** Priority: 0 unspecified, 1 normal, 2 urgent, 3 non-urgent (X-Priority). */
	public int priority;
	/** Sensitivity: 0 unspecified, 1 personal, 2 private, 3 company confidential. */
	public int sensitivity;
	private String html = "";
	private final List<String> sources = new ArrayList<String>();
	private final List<String> images = new ArrayList<String>();
	private final List<String> imageIds = new ArrayList<String>();
	private final List<String> imageTypes = new ArrayList<String>();
	private final List<String> attachments = new ArrayList<String>();

	public HtmlMailEngine(Object sink, Object owner) {
		super(sink, owner);
	}

	/** The edition (set by the constructor): both are served alike. */
	public void setEdition(boolean edition) {
	}

	/** MessageHTML. */
	public String getMessageHtml() {
		return html;
	}

	/** MessageHTML: with ParseHTML, each image (img src) is listed in Images, ImageIds, ImageTypes. */
	public void setMessageHtml(String s) throws ComponentException {
		html = Encoding.normalize(s);
		if (!parseHtml) {
			return;
		}
		// A new HTML replaces the listed images, but only when ParseHTML is on; otherwise the
		// lists are kept as they were.
		setImageCount(0);
		Matcher m = IMG_SRC.matcher(html);
		while (m.find()) {
			String src = unquote(m.group(2));
			// A src that appears several times is listed once, so all its img tags share one
			// inline part.
			if (!sources.contains(src)) {
				sources.add(src);
				images.add(src);
				// The number is the 1-based position, so the second distinct image gets "image2."
				// plus a random UUID; setting the same HTML again gives new ids.
				imageIds.add("image" + sources.size() + "." + UUID.randomUUID());
				imageTypes.add(typeOf(src));
			}
		}
	}

	/** HTMLFile: MessageHTML is read from it. */
	public void setHtmlFile(String path) throws ComponentException {
		htmlFile = Encoding.normalize(path);
		if (htmlFile.length() > 0) {
			setMessageHtml(codec.decode(read(htmlFile)));
		}
	}

	/** ImageCount. */
	public int getImageCount() {
		return images.size();
	}

	/** ImageCount. */
	public void setImageCount(int count) throws ComponentException {
		// The four lists are always resized together, so one index refers to the same image in
		// each.
		for (List<String> list : Arrays.asList(sources, images, imageIds, imageTypes)) {
			resize(list, count);
		}
	}

	/** Images(i): the file of image i (the caller may give its full path). */
	public String getImage(int i) throws ComponentException {
		return at(images, i);
	}

	/** Images(i). */
	public void setImage(int i, String path) throws ComponentException {
		// Only the file that is read changes; withCids still matches the HTML by the src kept in
		// sources.
		put(images, i, path);
	}

	/** ImageIds(i): its Content-ID. */
	public String getImageId(int i) throws ComponentException {
		return at(imageIds, i);
	}

	/** ImageIds(i). */
	public void setImageId(int i, String id) throws ComponentException {
		put(imageIds, i, id);
	}

	/** ImageTypes(i): its MIME type. */
	public String getImageType(int i) throws ComponentException {
		return at(imageTypes, i);
	}

	/** ImageTypes(i). */
	public void setImageType(int i, String type) throws ComponentException {
		put(imageTypes, i, type);
	}

	/** AttachmentCount. */
	public int getAttachmentCount() {
		return attachments.size();
	}

	/** AttachmentCount. */
	public void setAttachmentCount(int count) throws ComponentException {
		resize(attachments, count);
	}

	/** Attachments(i): a file sent with the message. */
	public String getAttachment(int i) throws ComponentException {
		return at(attachments, i);
	}

	/** Attachments(i). */
	public void setAttachment(int i, String path) throws ComponentException {
		put(attachments, i, path);
	}

	/** AddAttachment. */
	public void addAttachment(String path) throws ComponentException {
		attachments.add(Encoding.normalize(path));
	}

	/** DeliveryNotificationTo. */
	public void setDeliveryNotificationTo(String s) throws ComponentException {
		deliveryNotificationTo = Encoding.normalize(s);
	}

	/** ReadReceiptTo. */
	public void setReadReceiptTo(String s) throws ComponentException {
		readReceiptTo = Encoding.normalize(s);
	}

	/** ResetHeaders. */
	public void resetHeaders() throws ComponentException {
		super.resetHeaders();
		// super.resetHeaders() clears the base headers, and this clears the three headers added
		// here.
		deliveryNotificationTo = readReceiptTo = "";
		importance = priority = sensitivity = 0;
	}

	/**
	 * These header lines follow the base ones, and an empty value writes none.
	 */
	public String headers() {
		StringBuilder b = new StringBuilder(super.headers());
		header(b, "Importance", pick(IMPORTANCE, importance));
		header(b, "X-Priority", pick(PRIORITY, priority));
		header(b, "Sensitivity", pick(SENSITIVITY, sensitivity));
		header(b, "Disposition-Notification-To", readReceiptTo);
		header(b, "Return-Receipt-To", deliveryNotificationTo);
		return b.toString();
	}

	/** The MIME entity: related (HTML and images) in alternative (text, HTML) in mixed (attachments). */
	public String content() throws ComponentException {
		String text = part("text/plain; charset=utf-8", codec.encode(getMessageText()), "");
		String entity = text;
		if (html.length() > 0) {
			// Without ParseHTML the HTML goes out unchanged, with no cid: references.
			entity = part("text/html; charset=utf-8", codec.encode(parseHtml ? withCids() : html), "");
			if (images.size() > 0) {
				List<String> parts = new ArrayList<String>();
				parts.add(entity);
				for (int k = 0; k < images.size(); k++) {
					String name = new File(images.get(k)).getName();
					// An empty ImageTypes entry falls back to the type guessed from the file name.
					String type = imageTypes.get(k).length() > 0 ? imageTypes.get(k) : typeOf(name);
					parts.add(part(type + "; name=\"" + name + "\"", read(images.get(k)), "Content-ID: <"
							+ imageIds.get(k) + ">\r\nContent-Disposition: inline; filename=\"" + name + "\"\r\n"));
				}
				entity = multipart("related", parts);
			}
			// With no MessageText there is no text alternative, and the HTML entity stands alone.
			if (getMessageText().length() > 0) {
				entity = multipart("alternative", Arrays.asList(text, entity));
			}
		}
		// The mixed wrapper is added only when there are attachments.
		if (attachments.size() > 0) {
			List<String> parts = new ArrayList<String>();
			parts.add(entity);
			for (String path : attachments) {
				String name = new File(path).getName();
				parts.add(part(typeOf(name) + "; name=\"" + name + "\"", read(path),
						"Content-Disposition: attachment; filename=\"" + name + "\"\r\n"));
			}
			entity = multipart("mixed", parts);
		}
		return "MIME-Version: 1.0\r\n" + entity;
	}

	// The HTML with each listed image's src replaced by its cid: reference.
	private String withCids() {
		Matcher m = IMG_SRC.matcher(html);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			int k = sources.indexOf(unquote(m.group(2)));
			// quoteReplacement stops '$' or '\' in a src or id from being read as group
			// references. A src that is not listed is left as it is.
			m.appendReplacement(b, Matcher.quoteReplacement(
					k < 0 || k >= imageIds.size() ? m.group() : m.group(1) + "\"cid:" + imageIds.get(k) + "\""));
		}
		return m.appendTail(b).toString();
	}

	private static String part(String type, byte[] data, String headers) throws ComponentException {
		String body;
		try {
			body = Encoding.toText(Base64Encoding.encodeBase64(data));
		} catch (IOException e) {
			throw new ComponentException(e);
		}
		// A line break is added when the base64 text lacks one, so the next boundary starts on its
		// own line.
		return "Content-Type: " + type + "\r\nContent-Transfer-Encoding: base64\r\n" + headers + "\r\n" + body
				+ (body.endsWith("\r\n") ? "" : "\r\n");
	}

	private static String multipart(String subtype, List<String> parts) {
		// Each multipart gets its own random boundary, so nested parts never share one.
		String boundary = "=_part_" + UUID.randomUUID();
		StringBuilder b = new StringBuilder("Content-Type: multipart/" + subtype + "; boundary=\"" + boundary + "\"\r\n\r\n");
		for (String part : parts) {
			b.append("--").append(boundary).append("\r\n").append(part);
		}
		return b.append("--").append(boundary).append("--\r\n").toString();
	}

	private static byte[] read(String path) throws ComponentException {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			throw new TransferException(303, "Cannot open file \"" + path + "\".");
		}
	}

	private static String typeOf(String name) {
		String type = URLConnection.guessContentTypeFromName(name);
		return type != null ? type : "application/octet-stream";
	}

	private static String unquote(String s) {
		// A quoted value from IMG_SRC always ends with its opening quote, so dropping the first
		// and last characters leaves the bare value.
		return s.startsWith("\"") || s.startsWith("'") ? s.substring(1, s.length() - 1) : s;
	}

	private static String pick(String[] names, int i) {
		return i > 0 && i < names.length ? names[i] : "";
	}

	/**
	 * Indexes are 1-based: 1 is list element 0, and 0 or size+1 throws.
	 */
	private static String at(List<String> list, int i) throws ComponentException {
		if (i < 1 || i > list.size()) {
			throw new ComponentException("Index out of range: " + i + ".");
		}
		return list.get(i - 1);
	}

	private static void put(List<String> list, int i, String value) throws ComponentException {
		// at() checks the range before the list is changed.
		at(list, i);
		list.set(i - 1, Encoding.normalize(value));
	}

	/**
	 * Shrinking drops the last entries, and growing appends empty strings.
	 */
	private static void resize(List<String> list, int count) throws ComponentException {
		if (count < 0) {
			throw new ComponentException("Invalid count: " + count + ".");
		}
		while (list.size() > count) {
			list.remove(list.size() - 1);
		}
		while (list.size() < count) {
			list.add("");
		}
	}
}
