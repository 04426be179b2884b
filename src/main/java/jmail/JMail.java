/*
 * Sends one email over SMTP, with settings, message text and attachment paths read from a ten-line
 * args.txt in the working directory. main first calls readArguments, which fills the shared static
 * fields. Only if that succeeds does it call sendEmail, which builds a multipart HTML message from
 * those fields and sends it with an authenticated session. Every outcome ends with writeStatus
 * recording "sended" or "failure" in status.log, which is the result an outside caller can check.
 */
package jmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class JMail {

    /**
     * All fields are static and set by readArguments before sendEmail reads them, so the class
     * handles one message per run.
     */
    private static String from;
    private static String smtpHost;
    private static String smtpPort;
    private static String smtpType;
    private static String smtpLogin;
    private static String smtpPsw;
    private static String msgSubject;
    private static String msgContent;
    private static String msgTarget;
    private static String[] myAttachements;
    private static boolean isAtachement;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // A send is attempted only if each of the first nine lines of args.txt was present.
        // Otherwise status.log gets "failure" without any network access.
        if(readArguments())
           sendEmail();
        else
           writeStatus("failure");
    }

    private static void sendEmail(){
        ArrayList<MimeBodyPart> attachements = new ArrayList<MimeBodyPart>();

        Properties properties = new Properties();

        // Authentication is always requested, and the Authenticator below supplies the login and
        // password lines from args.txt.
        properties.put("mail.smtp.auth", "true");
        // The match is exact and case-sensitive. Only "SSL" sets the STARTTLS property, and any
        // other value, such as "ssl", leaves it unset.
        if ("SSL".equals(smtpType)) {
            properties.put("mail.smtp.starttls.enable", "true");
        }
        properties.put("mail.smtp.host", smtpHost);
        properties.put("mail.smtp.port", smtpPort);

        Session session = Session.getDefaultInstance(properties, new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(smtpLogin, smtpPsw);
                }
        });

        try {
            MimeMessage message = new MimeMessage(session);
            MimeMultipart multipart = new MimeMultipart();

            // FROM
            message.setFrom(new InternetAddress(from));

            // message TARGET
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(msgTarget));

            // message SUBJECT
            message.setSubject(msgSubject);

            // message CONTENT
            MimeBodyPart messaBodyPart = new MimeBodyPart();
            // The body is sent as HTML, so the content line may carry markup. It is a single line
            // because readArguments reads one line per field.
            messaBodyPart.setContent(msgContent, "text/html");

            // message ATTACHEMENTS
            if (isAtachement) {
                // Each path becomes its own part, reached again as the last list element after
                // being added. setFileName keeps only the last path component, so "docs/b.txt" is
                // attached as "b.txt".
                for (String a : myAttachements)
                {
                    attachements.add(new MimeBodyPart());
                    DataSource ds = new FileDataSource(a);
                    attachements.get(attachements.size() - 1).setDataHandler(new DataHandler(ds));
                    attachements.get(attachements.size() - 1).setFileName(new File(a).getName());
                    multipart.addBodyPart(attachements.get(attachements.size() - 1));
                }
            }
            
            // Adding the message
            multipart.addBodyPart(messaBodyPart);

            // Attach the parts and send
            message.setContent(multipart);
            Transport.send(message);

            // Everything worked properly
            writeStatus("sended");
        } catch (MessagingException e){
            // The stack trace goes to standard error and status.log records "failure". Exceptions
            // other than MessagingException are not caught here.
            e.printStackTrace();
            writeStatus("failure");
        }        
    }

    /**
     * Reads args.txt as ten lines in fixed order. A missing line makes the result false, but
     * reading continues, and after end of file every later readLine also gives null. For example,
     * an eight-line file leaves the target and attachment lines null, so this returns false with
     * isAtachement false.
     */
    private static boolean readArguments() {
        boolean valRet = true;

        try (BufferedReader reader = new BufferedReader(new FileReader("args.txt"))) {
            String line;
            
            if (reader != null) {
                // FROM
                line = reader.readLine();
                if (line!= null)
                    from = line;
                else
                    valRet = false;

                // SMTP HOST
                line = reader.readLine();
                if (line!= null)
                    smtpHost = line;
                else
                    valRet = false;

                // SMTP PORT
                line = reader.readLine();
                if (line!= null)
                    smtpPort = line;
                else
                    valRet = false;

                // SMTP TYPE
                line = reader.readLine();
                if (line!= null)
                    smtpType = line;
                else
                    valRet = false;

                // SMTP LOGIN
                line = reader.readLine();
                if (line!= null)
                    smtpLogin = line;
                else
                    valRet = false;

                // SMTP PASSWORD
                line = reader.readLine();
                if (line!= null)
                    smtpPsw = line;
                else
                    valRet = false;

                // MESSAGE SUBJECT
                line = reader.readLine();
                if (line!= null)
                    msgSubject = line;
                else
                    valRet = false;

                // MESSAGE CONTENT
                line = reader.readLine();
                if (line!= null)
                    msgContent= line;
                else
                    valRet = false;

                // MESSAGE TARGET
                line = reader.readLine();
                if (line!= null)
                    msgTarget = line;
                else
                    valRet = false;

                // MESSAGE ATTACHEMENTS
                line = reader.readLine();
                // A null or empty tenth line means no attachments, while the nine required lines
                // may be empty strings and still count as present.
                if (line!= null && !line.isEmpty()) {
                    // Paths are separated by "@". For example, "a.pdf@docs/b.txt" gives two
                    // attachments. An empty tenth line means no attachments.
                    myAttachements = line.split("@");
                    // Each parsed path is echoed to standard output with a "_____ " prefix.
                    for (String a : myAttachements)
                        System.out.println("_____ " + a);
                isAtachement = true;
                }
                else
                    isAtachement = false;
            }
            else
                valRet = false;
        }
        catch (IOException ex) {
            // A missing or unreadable args.txt gives false, and main then writes "failure".
            valRet = false;
        }

        return valRet;
    }

    /**
     * The FileWriter is opened without the append flag, so status.log is truncated and holds only
     * the latest status. The method returns false if the file cannot be written.
     */
    private static boolean writeStatus(String status) {
        boolean valRet = true;

        try  {
            FileWriter fw = new FileWriter("status.log");

            if (fw != null) {
                PrintWriter st = new PrintWriter(fw);
                st.println(status);
                fw.close();
            }
        }
        catch (IOException ex) {
            valRet = false;
        }

        return valRet;
    }
    
}
