/*
 * Static helpers that each read one field from a MimeMessage. Any MessagingException goes to the
 * caller's MsgExceptionHandler, and its result is cast to the field's type. That result must
 * therefore be a Date, an Address array, a String or null, or the cast throws ClassCastException.
 * getReceivedDate falls back to parsing the first Received header when the message gives no
 * received date. stringForFlag reports a flag as "1" or an empty string.
 */
package com.nortetix.emailplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

final class MsgValueGetter {

    private static final Logger log = Logger.getLogger(MsgValueGetter.class.getName());

    private MsgValueGetter() {}

    /**
     * Whatever the handler returns, including null, is returned as the date.
     */
    static Date getSentDate(MimeMessage eachMessage, MsgExceptionHandler nullHandler) {
        try {
            return eachMessage.getSentDate();

        } catch (MessagingException e) {
            return (Date) nullHandler.valueAfterException(eachMessage, e);
            
        }
    }

    static Address[] getReplyTo(MimeMessage eachMessage, MsgExceptionHandler nullHandler) {
        try {
            return eachMessage.getReplyTo();
            
        } catch (MessagingException e) {
            return (Address[]) nullHandler.valueAfterException(eachMessage, e);
            
        }
    }

    public static Address[] getFrom(MimeMessage eachMessage, MsgExceptionHandler nullHandler) {
        try {
            return eachMessage.getFrom();
            
        } catch (MessagingException e) {
            return (Address[]) nullHandler.valueAfterException(eachMessage, e);
            
        }
    }

    public static Address[] getRecipients(MimeMessage eachMessage, MsgExceptionHandler nullHandler, Message.RecipientType recipientType) {
        try {
            return eachMessage.getRecipients(recipientType);
            
        } catch (MessagingException e) {
            return (Address[]) nullHandler.valueAfterException(eachMessage, e);
            
        }
    }

    public static String getSubject(MimeMessage eachMessage, MsgExceptionHandler nullHandler) {
        try {
            return eachMessage.getSubject();
            
        } catch (MessagingException e) {
            return (String) nullHandler.valueAfterException(eachMessage, e);
            
        }
    }

    public static Date getReceivedDate(MimeMessage eachMessage, MsgExceptionHandler nullHandler) {
        try {
            // When the message itself gives no received date, the date is taken from its Received
            // header instead.
            Date date = eachMessage.getReceivedDate();

            if (date != null) {
                return date;
                
            } else {
                try {
                    // A null delimiter makes getHeader return only the first Received header
                    // rather than all of them joined.
                    String rawHeader = eachMessage.getHeader("received", null);

                    if (rawHeader == null) {
                        return date;
                    }

                    // Received headers put their timestamp after a semicolon, so the text after
                    // the first ';' is kept; without a ';', the whole header is parsed.
                    int index = rawHeader.indexOf(";");
                    if (index != -1) {
                        rawHeader = rawHeader.substring(index+1).trim();
                    }
                    // A folded header spans several lines, and removing CR and LF lets the date
                    // pattern match across the fold.
                    rawHeader = rawHeader.replace("\r", "").replace("\n", "");
                    try {
                        // The first pattern expects a parenthesised zone name after the numeric
                        // zone. DateFormat.parse(String) ignores trailing text, so the second
                        // pattern also accepts headers with an unreadable zone comment.
                        return new SimpleDateFormat("E, d MMM yyyy H:m:s Z (z)", Locale.US).parse(rawHeader);

                    } catch (ParseException e) {
                        return new SimpleDateFormat("E, d MMM yyyy H:m:s Z", Locale.US).parse(rawHeader);
                        
                    }
                } catch (Exception e) {
                    // the header could not be parsed; log it and fall back to the original date
                    log.log(Level.SEVERE, "Could not parse received date from header: " +
                            eachMessage.getHeader("received", null), e);
                }
            }

            // Reached only after parsing failed, so null is returned here without consulting the
            // handler.
            return date;
            
        } catch (MessagingException e) {
            // Reached when getReceivedDate throws, or when re-reading the header for the log
            // message throws; failures inside the parsing itself are only logged.
            return (Date) nullHandler.valueAfterException(eachMessage, e);
            
        }
    }

    public static String getMessageId(MimeMessage eachMessage, MsgExceptionHandler nullHandler) {
        try {
            String messageID = eachMessage.getMessageID();

            // Surrounding whitespace is trimmed; a missing Message-ID stays null.
            return (messageID == null ? null : messageID.trim());
            
        } catch (MessagingException e) {
            return (String) nullHandler.valueAfterException(eachMessage, e);
            
        }
    }

    public static String stringForFlag(MimeMessage eachMessage, MsgExceptionHandler nullHandler, Flags.Flag flag) {
        try {
            // For example, asking for SEEN on a message that has been read gives "1".
            return (eachMessage.getFlags().contains(flag) ? "1" : "");

        } catch (MessagingException e) {
            return (String) nullHandler.valueAfterException(eachMessage, e);

        }
    }

}
