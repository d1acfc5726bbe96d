/*
 * An SnmpBaseException for certificate errors, built from a code and an optional message.
 * getMessage fills in fixed text for the no-certificate code when no message was given.
 */
package CalnoRio;

public class NoCertificateException
  extends SnmpBaseException
{
  public static final int ERROR_CODE_PRIMARY = 10143;
  public static final int ERROR_NO_CERTIFICATE = 10144;
  
  public NoCertificateException()
  {
    this(0, null);
  }
  
  public NoCertificateException(int code)
  {
    this(code, null);
  }
  
  public NoCertificateException(int code, String message)
  {
    super(code, message);
  }
  
  public String getMessage()
  {
    // The text is set only when no message was supplied, and is then kept in the message field for
    // later calls.
    if (this.message == null) {
      switch (this.code)
      {
      // 10144 is ERROR_NO_CERTIFICATE.
      case 10144: 
        this.message = "No certificate selected.  Please select a certificate first.";
        break;
      default: 
        super.getMessage();
      }
    }
    return this.message;
  }
}
