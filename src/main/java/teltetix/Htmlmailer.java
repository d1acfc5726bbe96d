package teltetix;

import CalnoRio.ClientBase;
import CalnoRio.ComponentCore;
import CalnoRio.ComponentException;
import CalnoRio.HtmlMailEngine;
import CalnoRio.LicenseCheck;
import CalnoRio.MailEventSink;
import CalnoRio.SmtpEngine;
import CalnoRio.Transfer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Wraps one HtmlMailEngine. Each property and method forwards to the engine and rethrows its
 * ComponentException as a TelteTixException. As MailEventSink this object receives the engine's
 * callbacks and relays them to at most one HtmlmailerEventListener.
 */
public class Htmlmailer implements MailEventSink, Serializable
{
  private transient String ignoredValue = null;
    /**
    * Authorization Method - User Password text.
    */
    public static final int amUserPassword = 0;
    /**
    * Authorization Method - CRAM-MD5.
    */
    public static final int amCRAMMD5 = 1;
    /**
    * Firewall Type - None.
    */
    public static final int fwNone = 0;
    /**
    * Firewall Type - Tunneling.
    */
    public static final int fwTunnel = 1;
    /**
    * Firewall Type - SOCKS Ver 4.
    */
    public static final int fwSOCKS4 = 2;
    /**
    * Firewall Type - SOCKS Ver 5.
    */
    public static final int fwSOCKS5 = 3;
    /**
    * Message Importance - Unspecified.
    */
    public static final int miUnspecified = 0;
    /**
    * Message Importance - High.
    */
    public static final int miHigh = 1;
    /**
    * Message Importance - Normal.
    */
    public static final int miNormal = 2;
    /**
    * Message Importance - Low.
    */
    public static final int miLow = 3;
    /**
    * Message Priority - Unspecified.
    */
    public static final int epUnspecified = 0;
    /**
    * Message Priority - Normal.
    */
    public static final int epNormal = 1;
    /**
    * Message Priority - Urgent.
    */
    public static final int epUrgent = 2;
    /**
    * Message Priority - Non-Urgent.
    */
    public static final int epNonUrgent = 3;
    /**
    * Message Sensitivity - Unspecified.
    */
    public static final int esUnspecified = 0;
    /**
    * Message Sensitivity - Personal.
    */
    public static final int esPersonal = 1;
    /**
    * Message Sensitivity - Private.
    */
    public static final int esPrivate = 2;
    /**
    * Message Sensitivity - Company Confidential.
    */
    public static final int esCompanyConfidential = 3;

    private HtmlMailEngine connection = null;
    /**
     * A transient field is not serialized, and with no listener set every fire method returns at
     * once.
     */
    private transient HtmlmailerEventListener eventListener = null;

    public String getAbout()
    {
        // The text is fixed apart from EditionInfo.name(). The String.valueOf calls only turn the
        // buffer into a String.
        return String.valueOf(String.valueOf((new StringBuffer("IP*Works! V6 Java ")).append(EditionInfo.name()).append(" Edition - www.nsoftware.com")));
    }

    /**
     * The value is discarded, and getAbout is unaffected.
     */
    public void setAbout(String value)
    {
    }

    public Htmlmailer()
    {
        this(null);
    }

    public Htmlmailer(String licenseKey)
    {
        // The key is checked before the engine is created, and the no-argument constructor passes
        // null here.
        LicenseCheck.verify(42, licenseKey);
        try
        {
            connection = new HtmlMailEngine(this, this);
            ((ComponentCore)connection).initializing = true;
            connection.setEdition(EditionInfo.code() == 74);
            connection.setAttachmentCount(0);
            // 0 is amUserPassword. Importance, priority and sensitivity below likewise start at 0,
            // which is their Unspecified value.
            connection.authMechanism = 0;
            connection.setBcc("");
            connection.setCc("");
            connection.setDeliveryNotificationTo("");
            connection.setFirewallHost("");
            connection.setFirewallPassword("");
            connection.setFirewallPort(0);
            // 0 equals fwNone.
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
            // 60 seconds is the timeout until setTimeout changes it.
            connection.setTimeoutSeconds(60);
        }
        catch (ComponentException ce)
        {
        }
        ((ComponentCore)connection).initializing = false;
    }

    /**
    * The number of records in the Attachment arrays.
    */
    public int getAttachmentCount()
    {
        return connection.getAttachmentCount();
    }

    public void setAttachmentCount(int attachmentCount) throws TelteTixException
    {
        try
        {
            connection.setAttachmentCount(attachmentCount);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * The attachments of the message.
    */
    public String getAttachments(int attachmentIndex) throws TelteTixException
    {
        try
        {
            return connection.getAttachment(attachmentIndex);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    public void setAttachments(int attachmentIndex, String value) throws TelteTixException
    {
        try
        {
            connection.setAttachment(attachmentIndex, value);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Authentication mechanism: amUserPassword or amCRAMMD5.
    */
    public int getAuthMechanism()
    {
        return connection.authMechanism;
    }

    public void setAuthMechanism(int authMechanism) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            // Stored without a range check, so any int such as 7 is kept. No ComponentException
            // can arise inside this try.
            connection.authMechanism = authMechanism;
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * EmailAddress (email address) to send the MIME message to, but not included in the MIME message. 
    */
    public String getBCc()
    {
        // The cast picks the field as declared in SmtpEngine. Java resolves field access by the
        // static type, so a field of the same name declared in a subclass would not be read here.
        return ((SmtpEngine)connection).bcc;
    }

    public void setBCc(String BCc) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            connection.setBcc(BCc);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Carbon copy addresses (email addresses) for the message. 
    */
    public String getCc()
    {
        return connection.cc;
    }

    public void setCc(String Cc) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            connection.setCc(Cc);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Gives direct access to SMTP commands.
    */
    public void setCommand(String value) throws TelteTixException
    {
        // The command goes straight to the engine. It is not stored, and no getter exists.
        try
        {
            connection.sendCommand(value);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * If Connected, the Htmlmailer is connected to SMTP server.
    */
    public boolean isConnected()
    {
        // No local flag is kept; the engine is asked on each call.
        return connection.isConnected();
    }

    public void setConnected(boolean connected) throws TelteTixException
    {
        try
        {
            // Changes the engine's connection instead of a stored value, so isConnected reports
            // the engine's state afterwards.
            connection.setConnected(connected);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Delivery Notification address (email address) of the user to receive such a notification (if any).
    */
    public String getDeliveryNotificationTo()
    {
        return connection.deliveryNotificationTo;
    }

    public void setDeliveryNotificationTo(String deliveryNotificationTo) throws TelteTixException
    {
        try
        {
            connection.setDeliveryNotificationTo(deliveryNotificationTo);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Name or IP address of firewall (optional). 
    */
    public String getFirewallHost()
    {
        // Read through ClientBase; as in getBCc, the cast decides which declaration of the field
        // is used.
        return ((ClientBase)connection).firewallHost;
    }

    public void setFirewallHost(String firewallHost) throws TelteTixException
    {
        try
        {
            connection.setFirewallHost(firewallHost);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Password to authenticate to firewall (if any).
    */
    public String getFirewallPassword()
    {
        return ((ClientBase)connection).firewallPassword;
    }

    public void setFirewallPassword(String firewallPassword) throws TelteTixException
    {
        try
        {
            connection.setFirewallPassword(firewallPassword);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * TCP port for the FirewallHost.
    */
    public int getFirewallPort()
    {
        return ((ClientBase)connection).firewallPort;
    }

    public void setFirewallPort(int firewallPort) throws TelteTixException
    {
        try
        {
            connection.setFirewallPort(firewallPort);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Type of firewall to connect through: fwNone, fwTunnel, fwSOCKS4 or fwSOCKS5.
    */
    public int getFirewallType()
    {
        return ((ClientBase)connection).firewallType;
    }

    public void setFirewallType(int firewallType) throws TelteTixException
    {
        try
        {
            connection.setFirewallType(firewallType);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Username to authenticate to firewall (if any).
    */
    public String getFirewallUser()
    {
        return ((ClientBase)connection).firewallUser;
    }

    public void setFirewallUser(String firewallUser) throws TelteTixException
    {
        try
        {
            connection.setFirewallUser(firewallUser);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * EmailAddress (email address) of the sender.
    */
    public String getFrom()
    {
        // Read through SmtpEngine; the cast decides which declaration of from is used.
        return ((SmtpEngine)connection).from;
    }

    public void setFrom(String from) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            connection.setFrom(from);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Name of the HTML source of the message.
    */
    public String getHTMLFile()
    {
        return connection.htmlFile;
    }

    public void setHTMLFile(String HTMLFile) throws TelteTixException
    {
        try
        {
            connection.setHtmlFile(HTMLFile);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * If IsIdle, the Htmlmailer is idle; otherwise a send operation is in progress.
    */
    public boolean isIdle()
    {
        // Read-only: there is no setter, and the engine is asked on each call.
        return connection.isIdle();
    }

    /**
    * The number of records in the Image arrays.
    */
    public int getImageCount()
    {
        return connection.getImageCount();
    }

    public void setImageCount(int imageCount) throws TelteTixException
    {
        try
        {
            connection.setImageCount(imageCount);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Ids of the images embedded in the MessageHTML.
    */
    public String getImageIds(int imageIndex) throws TelteTixException
    {
        try
        {
            return connection.getImageId(imageIndex);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    public void setImageIds(int imageIndex, String value) throws TelteTixException
    {
        try
        {
            connection.setImageId(imageIndex, value);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Image (file) names for inclusion into the MessageHTML.
    */
    public String getImages(int imageIndex) throws TelteTixException
    {
        try
        {
            return connection.getImage(imageIndex);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    public void setImages(int imageIndex, String value) throws TelteTixException
    {
        try
        {
            connection.setImage(imageIndex, value);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Image types (MIME specification) for the specified images (e.g. 'gif').
    */
    public String getImageTypes(int imageIndex) throws TelteTixException
    {
        try
        {
            return connection.getImageType(imageIndex);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    public void setImageTypes(int imageIndex, String value) throws TelteTixException
    {
        try
        {
            connection.setImageType(imageIndex, value);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Message Importance setting(miHigh, miNormal, miLow).
    */
    public int getImportance()
    {
        return connection.importance;
    }

    public void setImportance(int importance) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            // Stored without a range check, so values outside 0 to 3 (miUnspecified to miLow) are
            // kept as given.
            connection.importance = importance;
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * The last reply from the mail server.
    */
    public String getLastReply()
    {
        // Read through Transfer. There is no setter, so the value only comes from the engine.
        return ((Transfer)connection).lastReply;
    }

    /**
    * The name of the local host or user-specified local IP interface.
    */
    public String getLocalHost()
    {
        return connection.getLocalHost();
    }

    public void setLocalHost(String localHost) throws TelteTixException
    {
        try
        {
            connection.setLocalHost(localHost);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * The mail server port.
    */
    public int getMailPort()
    {
        return connection.getMailPort();
    }

    public void setMailPort(int mailPort) throws TelteTixException
    {
        try
        {
            connection.setMailPort(mailPort);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * The mail server name or IP address.
    */
    public String getMailServer()
    {
        return connection.getMailServer();
    }

    public void setMailServer(String mailServer) throws TelteTixException
    {
        try
        {
            connection.setMailServer(mailServer);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Explicitly set the Date: field of an outgoing message.
    */
    public String getMessageDate()
    {
        return connection.getMessageDate();
    }

    public void setMessageDate(String messageDate) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            connection.setMessageDate(messageDate);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * The HTML part of the message.
    */
    public String getMessageHTML()
    {
        return connection.getMessageHtml();
    }

    public void setMessageHTML(String messageHTML) throws TelteTixException
    {
        try
        {
            connection.setMessageHtml(messageHTML);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Explicitly set the Message-Id: field of an outgoing message.
    */
    public String getMessageId()
    {
        return connection.getMessageId();
    }

    public void setMessageId(String messageId) throws TelteTixException
    {
        try
        {
            connection.setMessageId(messageId);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * The text part of the message.
    */
    public String getMessageText()
    {
        return connection.getMessageText();
    }

    public void setMessageText(String messageText) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            connection.setMessageText(messageText);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Other non-standard RFC822 headers to add or include in the outgoing message.
    */
    public String getOtherHeaders()
    {
        return connection.getOtherHeaders();
    }

    public void setOtherHeaders(String otherHeaders) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            connection.setOtherHeaders(otherHeaders);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * If true, the component will parse the HTML of the message and embed included images within it. The default is true.
    */
    public boolean isParseHTML()
    {
        return connection.parseHtml;
    }

    public void setParseHTML(boolean parseHTML) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            // Written straight to the engine field, the same field the constructor sets to true.
            connection.parseHtml = parseHTML;
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * If authentication is required by the mail server, enter the password to authenticate with.
    */
    public String getPassword()
    {
        return connection.password;
    }

    public void setPassword(String password) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            connection.setPassword(password);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Message Priority setting - e.g., epNormal.
    */
    public int getPriority()
    {
        return connection.priority;
    }

    public void setPriority(int priority) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            // Stored without a range check, so values outside 0 to 3 (epUnspecified to
            // epNonUrgent) are kept as given.
            connection.priority = priority;
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Read Receipt address (email address) to have read-receipts sent to.
    */
    public String getReadReceiptTo()
    {
        return connection.readReceiptTo;
    }

    public void setReadReceiptTo(String readReceiptTo) throws TelteTixException
    {
        try
        {
            connection.setReadReceiptTo(readReceiptTo);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * EmailAddress (email address) to which replies of the message should be sent.
    */
    public String getReplyTo()
    {
        return connection.replyTo;
    }

    public void setReplyTo(String replyTo) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            connection.setReplyTo(replyTo);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * EmailAddress (email address) to send the MIME message to.
    */
    public String getSendTo()
    {
        // Read through SmtpEngine; the cast decides which declaration of sendTo is used.
        return ((SmtpEngine)connection).sendTo;
    }

    public void setSendTo(String sendTo) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            connection.setSendTo(sendTo);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Message Sensitivity setting(esPersonal, esPrivate, esCompanyConfidential).
    */
    public int getSensitivity()
    {
        return connection.sensitivity;
    }

    public void setSensitivity(int sensitivity) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            // Stored without a range check, so values outside 0 to 3 (esUnspecified to
            // esCompanyConfidential) are kept as given.
            connection.sensitivity = sensitivity;
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Subject of the message.
    */
    public String getSubject()
    {
        return connection.getSubject();
    }

    public void setSubject(String subject) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            connection.setSubject(subject);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * A timeout for the mailer, in seconds.
    */
    public int getTimeout()
    {
        // Seconds, as set by setTimeout and the constructor.
        return connection.getTimeoutSeconds();
    }

    public void setTimeout(int timeout) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            connection.setTimeoutSeconds(timeout);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * If authentication is required by the mail server, enter the username to authenticate with.
    */
    public String getUser()
    {
        // Read through SmtpEngine; the cast decides which declaration of user is used.
        return ((SmtpEngine)connection).user;
    }

    public void setUser(String user) throws TelteTixException
    {
        try
        {
            if (false)
            {
                // keeps the checked exception reachable for the handler below
                throw (ComponentException) null;
            }
            connection.setUser(user);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Sets or retrieves a configuration setting.
    */
    public String config(String configurationString) throws TelteTixException
    {
        try
        {
            // The engine's reply is returned unchanged, and a failure surfaces as
            // TelteTixException.
            return connection.config(configurationString);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Adds an attachment to the mail (can be repeated).
    * @param attachment the attachment to add
    */
    public void addAttachment(String attachment) throws TelteTixException
    {
        try
        {
            // Each call adds one attachment, so repeated calls add several.
            connection.addAttachment(attachment);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Connects to the mail server.
    */
    public void connect() throws TelteTixException
    {
        try
        {
            connection.connect();
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Disconnects from the mail server.
    */
    public void disconnect() throws TelteTixException
    {
        try
        {
            connection.disconnect();
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Processes pending events.
    */
    public void doEvents() throws TelteTixException
    {
        try
        {
            connection.processEvents();
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Interrupts the current action.
    */
    public void interrupt() throws TelteTixException
    {
        try
        {
            connection.interrupt();
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Processes the message queue.
    * @param fileName location of the queue
    */
    public void processQueue(String fileName) throws TelteTixException
    {
        try
        {
            connection.processQueue(fileName);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Queues the message for later sending.
    * @param fileName location of the queue
    */
    public String queue(String fileName) throws TelteTixException
    {
        try
        {
            // Returns the engine's result for the queued message unchanged.
            return connection.queue(fileName);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Resets the message headers.
    */
    public void resetHeaders() throws TelteTixException
    {
        try
        {
            connection.resetHeaders();
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    /**
    * Sends the message to the SendTo address(es).
    */
    public void send() throws TelteTixException
    {
        try
        {
            connection.send();
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    public void writeObject(ObjectOutputStream stream) throws IOException
    {
    }

    public void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
    }

    public void fireConnectionStatus(String connectionEvent, int statusCode, String description)
    {
        // Without a listener no event object is built. Any Throwable from the listener is
        // discarded, so a failing handler does not propagate into the engine call that fired the
        // event.
        if(eventListener == null)
            return;
        try
        {
            // All three fields are set before the listener is called, so it sees the complete
            // event.
            HtmlmailerConnectionStatusEvent e = new HtmlmailerConnectionStatusEvent(this);
            e.connectionEvent = connectionEvent;
            e.statusCode = statusCode;
            e.description = description;
            eventListener.connectionStatus(e);
        }
        catch(Throwable t) { }
    }

    public void fireEndTransfer()
    {
        // Same rule as fireConnectionStatus: nothing is built without a listener, and listener
        // exceptions are discarded.
        if(eventListener == null)
            return;
        try
        {
            HtmlmailerEndTransferEvent e = new HtmlmailerEndTransferEvent(this);
            eventListener.endTransfer(e);
        }
        catch(Throwable t) { }
    }

    public void fireError(int errorCode, String description)
    {
        // Same rule as fireConnectionStatus: nothing is built without a listener, and listener
        // exceptions are discarded.
        if(eventListener == null)
            return;
        try
        {
            HtmlmailerErrorEvent e = new HtmlmailerErrorEvent(this);
            e.errorCode = errorCode;
            e.description = description;
            eventListener.error(e);
        }
        catch(Throwable t) { }
    }

    public void firePITrail(int direction, String message)
    {
        // Same rule as fireConnectionStatus; direction and message are copied unchanged.
        if(eventListener == null)
            return;
        try
        {
            HtmlmailerPITrailEvent e = new HtmlmailerPITrailEvent(this);
            e.direction = direction;
            e.message = message;
            eventListener.PITrail(e);
        }
        catch(Throwable t) { }
    }

    public void fireStartTransfer()
    {
        // Same rule as fireConnectionStatus: nothing is built without a listener, and listener
        // exceptions are discarded.
        if(eventListener == null)
            return;
        try
        {
            HtmlmailerStartTransferEvent e = new HtmlmailerStartTransferEvent(this);
            eventListener.startTransfer(e);
        }
        catch(Throwable t) { }
    }

    public void fireTransfer(long bytesTransferred)
    {
        // Same rule as fireConnectionStatus; bytesTransferred is a long, so counts above
        // 2147483647 pass unchanged.
        if(eventListener == null)
            return;
        try
        {
            HtmlmailerTransferEvent e = new HtmlmailerTransferEvent(this);
            e.bytesTransferred = bytesTransferred;
            eventListener.transfer(e);
        }
        catch(Throwable t) { }
    }

    /**
     * Only one listener is held, so a second add replaces the first. TooManyListenersException is
     * never thrown here.
     */
    public synchronized void addHtmlmailerEventListener(HtmlmailerEventListener l) throws TooManyListenersException
    {
        eventListener = l;
    }

    public synchronized void removeHtmlmailerEventListener(HtmlmailerEventListener l)
    {
        // Clears the listener whatever l is, because l is not compared with the one held.
        eventListener = null;
    }

}
