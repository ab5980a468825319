/*
 * Callback that supplies the fallback value when reading a message field throws
 * MessagingException.
 */
package com.nortetix.emailplugin;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

interface MsgExceptionHandler {

    Object valueAfterException(MimeMessage mimeMessage, MessagingException e);

}
