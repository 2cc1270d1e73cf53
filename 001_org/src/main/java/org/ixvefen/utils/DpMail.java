/*
 * Wraps JavaMail for one application: it sends mail over SMTP and reads an inbox over POP3 or
 * IMAP. Server, port, login and TLS/SSL switches come from DebetApp parameters. The constructor
 * builds the Session once, and DpMailMessage objects and send use it for outgoing mail. Reading
 * keeps one store and one INBOX folder in shared fields: getMessages opens them lazily, later
 * calls (UIDs, new-message count, flags) use that open folder, and close ends it. Helpers then
 * pick body parts, extract charset-aware text and save attachments to files, mostly turning
 * failures into stderr output or DebetApp.showError and null, empty or false results.
 */
package org.ixvefen.utils;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.ixvefen.DebetApp.DebetApp;

public class DpMail {

  /**
   * Mail session built by the constructor; outgoing messages and both store types are created from
   * it, so its properties and authenticator apply to all of them.
   */
  Session session;

  /**
   * Inbox opened by openFolder and reused by getMessages, getMessage, getMessageID and
   * getNewMessageCount; null until the first successful open.
   */
  Folder folder = null;

  /**
   * Store that owns folder; close shuts it down together with the folder.
   */
  Store store = null;

  /**
   * Builder around one MimeMessage bound to the outer session; fill it through the setters and
   * hand it to send.
   */
  public class DpMailMessage
  {
    DpMail parent;

    MimeMessage msg;

    DpMailMessage(DpMail parent) {
      this.parent = parent;
      this.msg = new MimeMessage(parent.getSession());
    }

    public MimeMessage getMimeMessage() {
      return msg;
    }

    public void setFrom(String from) throws AddressException, MessagingException {
      msg.setFrom(new InternetAddress(from));
    }

    /**
     * addr may hold several comma-separated addresses, and parsing with strict set to false
     * accepts looser syntax. This replaces any earlier recipients of that type, while
     * addRecipients appends to them.
     */
    public void setRecipients(String type, String addr) throws AddressException, MessagingException {
      msg.setRecipients(recipientType(type),
          InternetAddress.parse(addr, false));
    }

    public void addRecipients(String type, String addr) throws AddressException, MessagingException {
      msg.addRecipients(recipientType(type),
          InternetAddress.parse(addr, false));
    }

    /**
     * The match ignores case, so "cc" and "Bcc" are recognised; any other value, null included,
     * falls back to TO.
     */
    private Message.RecipientType recipientType(String type) {
      if ("CC".equalsIgnoreCase(type)) return Message.RecipientType.CC;
      if ("BCC".equalsIgnoreCase(type)) return Message.RecipientType.BCC;
      return Message.RecipientType.TO;
    }

    public void setSubject(String par) throws MessagingException {
      msg.setSubject(par);
    }

    public void setText(String par) throws MessagingException {
      msg.setText(par);
    }

    public void setHeader(String name, String value) throws MessagingException {
      msg.setHeader(name, value);
    }

    public void setSentDate(Date par) throws MessagingException {
      msg.setSentDate(par);
    }

    public void setContent(Multipart mp) throws MessagingException {
      msg.setContent(mp);
    }

  }
    public DpMail() {
    // These are the JVM-wide system properties, so the SMTP settings put here stay visible to the
    // rest of the process.
    Properties props = System.getProperties();

    props.put("mail.smtp.host", DebetApp.getDefault().getPar("SMTPSERVER"));
    props.put("mail.smtp.port", DebetApp.getDefault().getPar("SMTPPORT"));

    // The parameter is compared with a boxed Boolean true, so authentication is enabled only when
    // getPar yields a value equal to Boolean.TRUE.
    if (DebetApp.getDefault().getPar("USEAUTH").equals(true)) {
      props.put("mail.smtp.auth", "true");
      final String sLogin = DebetApp.getDefault().getPar("LOGIN").toString();
      final String sPassword = DebetApp.getDefault().getPar("PASSWORD").toString();

      // Supplies the captured login and password whenever the SMTP transport asks for credentials.
      Authenticator auth = new Authenticator() {
        protected PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(sLogin, sPassword);
        }
      };

      // STARTTLS upgrades a plain connection, while the SSL switch opens an encrypted socket from
      // the start. The no-auth branch sets both flags the same way.
      if (DebetApp.getDefault().getPar("MAILSMTPTLS").equals(true)) {
        props.put("mail.smtp.starttls.enable", "true");
      }
      if (DebetApp.getDefault().getPar("MAILSMTPSSL").equals(true)) {
        props.put("mail.smtp.ssl.enable", "true");
      }
      // getInstance creates a new, unshared session rather than the process default one.
      session = Session.getInstance(props, auth);
    } else {

      if (DebetApp.getDefault().getPar("MAILSMTPTLS").equals(true)) {
        props.put("mail.smtp.starttls.enable", "true");
      }
      if (DebetApp.getDefault().getPar("MAILSMTPSSL").equals(true)) {
        props.put("mail.smtp.ssl.enable", "true");
      }
      session = Session.getInstance(props);
    }
  }


  public DpMailMessage createMessage() {
    return new DpMailMessage(this);
  }

  public MimeMultipart createMultiPart() {
    return new MimeMultipart();
  }

  public MimeBodyPart createBodyPart() {
    return new MimeBodyPart();
  }

  /**
   * Transport.send uses the session the message was created with, so the host, port and
   * authenticator from the constructor apply.
   */
  public void send(DpMailMessage msg) throws MessagingException {
    Transport.send(msg.getMimeMessage());
  }

  public Session getSession() {
    return session;
  }

  /**
   * Returns an unconnected POP3 store, or null if no provider is found; the exception is
   * swallowed.
   */
  public Store getPOP3Store() {
    try {
      return session.getStore("pop3");
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Linear search that loads every inbox message and compares sID with each UID. POP3 UIDs are
   * strings, and IMAP UIDs are longs turned into decimal text, so 1042 matches "1042". For any
   * other folder class nothing matches and null is returned.
   */
  public Message getMessage(String sID) {
    Message msg = null;

    try {
      Message[] msgs = getMessages();

      for (int i = 0; i < msgs.length; i++) {
        msg = msgs[i];
        if (folder instanceof POP3Folder) {
          if (sID.equals(((POP3Folder)folder).getUID(msg))) {
            return msg;
          }
        } else if (folder instanceof IMAPFolder) {
          if (sID.equals(String.valueOf(((IMAPFolder)folder).getUID(msg)))) {
            return msg;
          }
        }
      }
    } catch (Exception e) {
      System.err.println("DpMail.getMessage: " + e.toString());
    }
    return null;
  }
  
  /**
   * Connection details come from DebetApp parameters; MAILFOLDERTYPE names the store protocol
   * passed to session.getStore.
   */
  public Message[] getMessages() {
    String sServer = DebetApp.getDefault().getPar("POP3SERVER").toString();
    String sLogin = DebetApp.getDefault().getPar("LOGIN").toString();
    String sPassword = DebetApp.getDefault().getPar("PASSWORD").toString();
    String sFolderType = DebetApp.getDefault().getPar("MAILFOLDERTYPE").toString();

    return getMessages(sServer, sLogin, sPassword, sFolderType);
  }
  
  public Message[] getMessages(String sServer, String sLogin, String sPassword, String sFolderType) {
    try {
      // Opens only when no folder is held or it has been closed, so repeated calls reuse one
      // connection.
      if (folder==null||!folder.isOpen())
        openFolder(sServer, sLogin, sPassword, sFolderType);
      if (folder!=null) {
        return folder.getMessages();
      }
    } catch (Exception e) {
      // On failure the connection is closed and an empty array is returned, so callers can iterate
      // without a null check.
      System.err.println("DpMail.getMessages: " + e.toString());
      close();
    }
    return new Message[]{};
  }

  public Folder openFolder(String sServer, String sLogin, String sPassword, String sFolderType) {
    try {
      // sFolderType is the protocol name, such as "pop3" or "imap". Only INBOX is opened, and it
      // is opened read-write so that SEEN and DELETED flags can be stored.
      store=session.getStore(sFolderType);
      store.connect(sServer, sLogin, sPassword);
      folder = store.getFolder("INBOX");
      folder.open(Folder.READ_WRITE);
    } catch (Exception e) {
      // The error is shown and the connection torn down; the returned folder may then be null or a
      // closed folder.
      DebetApp.showError(e.toString());
      close();
    }
    return folder;
  }

  public void close() {
    try {
      // close(true) expunges messages marked by deleteMsg, so deletions reach the server only
      // here. If the folder is null or closing it fails, the exception is ignored and store.close
      // is skipped.
      folder.close(true);
      store.close();
    } catch (Exception e) {
    }
  }
  public Folder getFolder() {
    return folder;
  }

  public int getNewMessageCount() {
    try {
      // Relies on folder having been set by an earlier openFolder or getMessages, and reopens it
      // read-write if it was closed since.
      if (!folder.isOpen()) folder.open(Folder.READ_WRITE);
      return folder.getNewMessageCount();
    } catch (MessagingException e) {
      System.err.println("DpMail.getNewMessageCount: " + e.toString());
    }
    return 0;
  }

  /**
   * Returns null when the content is not a Multipart, for example a plain-text message whose
   * content is a String.
   */
  public Multipart getMultipart(Message msg) {
    Multipart mp = null;
    try {
      mp = (Multipart)msg.getContent();
    } catch (Exception e) {
      System.err.println("DpMail.getMultyPart: " + e.toString());
    }
    return mp;
  }

  /**
   * The result has one slot per top-level part. A slot holds the part only when its content is a
   * stream or it has a file name; otherwise the slot stays null. For example, parts text,
   * attachment a.pdf and html give [null, part, null].
   */
  public BodyPart[] getInputStreamPart(Message msg) {
    BodyPart[] bp = null;
    try {
      Multipart mp = (Multipart)msg.getContent();
      bp = new BodyPart[mp.getCount()];
      for (int i = 0; i < mp.getCount(); i++) {
        BodyPart part = mp.getBodyPart(i);
        Object content = part.getContent();
        String fileName = part.getFileName();
        if (content instanceof java.io.InputStream
            || fileName != null) {
          bp[i] = part;
        }
      }
      return bp;
    } catch (Exception e) {
      System.err.println("DpMail.getInputStreamPart: " + e.toString());
    }
    return bp;
  }

  /**
   * null selects the String overload below, and a null name matches no part.
   */
  public BodyPart getBodyPart(Message msg) {
    return getBodyPart(msg, null);
  }

  public BodyPart getBodyPart(Message msg, int num) {
    BodyPart bp = null;
    try {
      Multipart mp = (Multipart)msg.getContent();
      bp = mp.getBodyPart(num);
      return bp;
    } catch (Exception e) {
      System.err.println("DpMail.getBodyPart: " + e.toString());
    }
    return bp;
  }

  /**
   * Matches the raw file-name header exactly and case-sensitively, on top-level parts only;
   * returns null when none matches.
   */
  public BodyPart getBodyPart(Message msg, String partName) {
    BodyPart bp = null;
    try {
      Multipart mp = (Multipart)msg.getContent();
      for (int i = 0; i < mp.getCount(); i++) {
        bp = mp.getBodyPart(i);
        String fileName = bp.getFileName();
        if (fileName != null && partName != null
            && fileName.equals(partName)) {
          return bp;
        }
      }
      return null;
    } catch (Exception e) {
      System.err.println("DpMail.getBodyPart: " + e.toString());
    }
    return bp;
  }

  /**
   * cp1251 is only the fallback; a charset in the part's content type takes precedence.
   */
  public String getTextContent(Message msg) {
    return getTextContent(msg, "cp1251");
  }

  /**
   * A String content is returned as is. For a multipart, only the first top-level text/plain part
   * is used and passed through changeEncoding; nested multiparts and HTML-only mail give "".
   */
  public String getTextContent(Message msg, String encoding) {

    try {
    Object cont = msg.getContent();
    if( cont instanceof String ) return cont.toString();
    if( cont instanceof Multipart ) {
      Multipart mp = (Multipart)msg.getContent();
      for (int i = 0; i < mp.getCount(); i++) {
        BodyPart bp = mp.getBodyPart(i);
        if (bp.isMimeType("text/plain")) {
          String content = (String) bp.getContent();
          String contentEncod = getEncoding(bp.getContentType());
          if(!"".equals(contentEncod))encoding= contentEncod;
          content = changeEncoding(content, encoding);
          return content;
        }
      }
    }
    } catch (Exception e) {
      System.err.println("DpMail.getBodyPart: " + e.toString());
    }
    return "";
  }

  public String getEncoding(BodyPart bp) {
    try {
      return getEncoding(bp.getContentType());
    } catch (MessagingException e) {
      return "";
    }
  }

  /**
   * Takes the text after "charset=" (the +8 skips those eight characters), cuts at the next ';'
   * and drops quotes. For example, text/plain; charset="windows-1251"; format=flowed gives
   * windows-1251. Without "charset" the result is "", and a null contentType is caught and also
   * gives "".
   */
  public String getEncoding(String contentType) {
    String encoding = "";
    try {
      if (contentType.contains("charset")) {
        encoding = contentType.substring(contentType.indexOf("charset") + 8);
        if (encoding.contains(";")) {
          encoding = encoding.substring(0, encoding.indexOf(";"));
        }
        encoding = encoding.replaceAll("\"", "");
      }
    } catch (Exception e) {
      System.err.println("DpMail.getEncoding - "+contentType+": " + e.getMessage());
    }

    return encoding;
  }

  /**
   * Empty, null, KOI8-R and KOI8-U leave the text untouched. Otherwise the text is encoded into
   * bytes with encoding and decoded back with the platform default charset. An unknown charset
   * name yields "".
   */
  public String changeEncoding(String txt, String encoding) {
    try {
      if (encoding==null||encoding.equals("") || encoding.equalsIgnoreCase("KOI8-R")||encoding.equalsIgnoreCase("KOI8-U")) {
        return txt;
      }
      txt =  new String(txt.getBytes(encoding));

    } catch (UnsupportedEncodingException e) {
      System.err.println("DpMail.changeEncoding: "+encoding+": "+e.getMessage());
      return "";
    }

    return txt;
  }
  
  /**
   * Re-reads the bytes of txt in charset1 as text in charset2; an unknown name on either side
   * yields "".
   */
  public String encodeString(String txt, String charset1, String charset2) {
    try {
      return new String(txt.getBytes(charset1), charset2);
    } catch(UnsupportedEncodingException e) {
      System.err.println("DpMail.encodeString: "+charset1+" > "+charset2+": "+ e.getMessage());
      return "";
    }
  }
  
  /**
   * "B" selects the base64 encoded-word form, which suits subjects and file names with non-ASCII
   * characters.
   */
  public String encodeText(String txt, String charset) {
    try {
      return MimeUtility.encodeText(txt, charset,"B");
    } catch(Exception e) {
      System.err.println("DpMail.encodeText: "+charset+": "+e.getMessage());
      return "";      
    }
  }
  
  /**
   * Turns encoded-word header text back into plain Unicode; failures give "".
   */
  public String decodeText(String txt) {
    try {
      return MimeUtility.decodeText(txt);
    } catch(Exception e) {
      System.err.println("DpMail.decodeText: "+txt+": "+e.getMessage());
      return "";      
    }
  }
  public void loadContent (BodyPart bp) {
    loadContent(bp, "cp1251");
  }

  /**
   * The file name goes through changeEncoding. Any path part is then removed after turning
   * backslashes into slashes, so "C:\docs\a.txt" becomes "a.txt" and the file lands in the current
   * working directory.
   */
  public void loadContent (BodyPart bp, String encoding) {
    try {
      String contentEncod = getEncoding(bp.getContentType());
      if(!"".equals(contentEncod))encoding= contentEncod;
      String fileName = changeEncoding(bp.getFileName(), encoding);
      if (fileName != null) {
        fileName = new File(fileName.replace('\\', '/')).getName();
      }
      loadContentTo(bp, fileName);
    } catch(Exception e) {
      DebetApp.showError(e.toString());
    }
  }


  /**
   * Copies the part's decoded stream into sFile in 1024-byte chunks until read returns no more
   * bytes; an existing file of that name is overwritten.
   */
  public void loadContentTo(BodyPart bp, String sFile) {
    try {
      InputStream is = bp.getInputStream();

      FileOutputStream fous = new FileOutputStream(sFile);
      BufferedOutputStream out = new BufferedOutputStream(fous);

      int readed;
      byte[] buffer = new byte[1024];

      while ((readed = is.read(buffer)) > 0) {
        out.write(buffer, 0, readed);
      }
      out.close();

    } catch(Exception e) {
      DebetApp.showError(e.toString());
    }
  }

  /**
   * The flag is stored only if the folder is open read-write, as openFolder opens it.
   */
  public void setSeenFlag(Message msg) {
    try {
      msg.setFlag(Flags.Flag.SEEN, true);
    } catch (Exception e) {
      System.err.println("DpMail.setSeenFlag: " + e.toString());
    }
  }

  /**
   * Follows the same UID rules as getMessage: a POP3 string, an IMAP number as text, and "" for
   * other folder types or on error.
   */
  public String getMessageID(Message msg)
  {
    try {
      if (!folder.isOpen()) folder.open(Folder.READ_WRITE);
      String uid = "";

      if (folder instanceof POP3Folder) uid = ((POP3Folder)folder).getUID(msg);
      if (folder instanceof IMAPFolder) uid = String.valueOf(((IMAPFolder)folder).getUID(msg));

      return uid;
    } catch (Exception e) {
      System.err.println("DpMail.getMessageID: " + e.toString());
    }
    return "";
  }
  
  /**
   * isDraft, isSeen and isRecent report false when the flag cannot be read, so false also covers
   * errors.
   */
  public boolean isDraft(Message msg) {
    try {
      return msg.isSet(Flags.Flag.DRAFT);
    } catch (MessagingException e) {
      System.err.println("DpMail.isDraft: " + e.toString());
    }
    return false;
  }
  
  public boolean isSeen(Message msg) {
    try {
      return msg.isSet(Flags.Flag.SEEN);
    } catch (MessagingException e) {
      System.err.println("DpMail.isSeen: " + e.toString());
    }
    return false;
  }

  public boolean isRecent(Message msg) {
    try {
      return msg.isSet(Flags.Flag.RECENT);
    } catch (MessagingException e) {
      System.err.println("DpMail.isRecent: " + e.toString());
    }
    return false;
  }

  /**
   * Only marks the message; it leaves the server when close expunges the folder.
   */
  public void deleteMsg(Message msg){
    try {
      msg.setFlag(Flags.Flag.DELETED, true);
    } catch (Exception e) {
      System.err.println("DpMail.deleteMsg: " + e.toString());
    }
  }

}
