package com.nortetix.emailplugin;

import com.nortetix.io.IOUtils;
import com.nortetix.io.InterruptibleOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;

/**
 * Contains a single email message. This POJO class wraps a JavaMail MimeMessage.  It needs to
 * be able to set headers directly on the underlying MimeMessage, and yet separately hold body
 * text so that it can be substituted (since the text inside a MimeMessage cannot be changed
 * once it has been set.)
 */
public class PluginMessage
{
    private static final Logger log = Logger.getLogger(PluginMessage.class.getName());
	
    private MyMimeMessage mimeMessage;
    private MyMimeMessage completeMessage;   // cached created complete message
    private MimeBodyPart plainTextPart;
    private String plainTextOriginal;  // the plaintext part to use, if original, not substituted
    private String htmlTextOriginal;  // the html part to use, if original, not substituted
    private MimeBodyPart htmlPart;
    private MimeBodyPart unknownPart;
    private List<DataSource> attachments = new LinkedList<DataSource>();
    private List<MimeBodyPart> inlineAttachments = new LinkedList<MimeBodyPart>();
    private String characterSet = "UTF-8";
    private String htmlOverride;
    private String plaintextOverride;
    private boolean didSend = false;
    private String accessKey;
    private String secretKey;
    private String sender;

    /**
     * Create a message with the given session.
     *
     * @param session the session to use.
     */
    public PluginMessage(Session session, String xMailerHeader)
    {
        checkSession(session);
        try
        {
			// This relies on checkSession having created mimeMessage.
			mimeMessage.setHeader("X-Mailer", xMailerHeader);
		} catch (MessagingException e)
		{
			// Wrapping the exception keeps the constructor free of checked exceptions.
			throw new RuntimeException(e);
		}
    }

    /**
     * Create a message with the given session.
     *
     * @param session the session to use.
     */
    public PluginMessage(Session session)
    {
    	checkSession(session);
    }

	/**
	 * Besides rejecting null, this creates the working message, so every constructor must call it
	 * before touching mimeMessage.
	 */
	private void checkSession(Session session)
	{
		if(session == null)
            throw new IllegalArgumentException("session must not be null.");
        
        // create a basic message first
		mimeMessage = new MyMimeMessage(session);
	}

    public String getPlainTextOriginal(){ return this.plainTextOriginal; 
    }
    
    public String getfirstattachment(){
    	// This throws when no attachment has been added.
    	return this.attachments.get(0).getName();
    }
    
    public String getfirstinlineattachment() throws MessagingException{
    	// This throws when no inline attachment has been added.
    	return this.inlineAttachments.get(0).getFileName();
    }
    
    public void setSenderEmailAddress(String sender){
    	this.sender = sender;
    }
    public String getSenderEmailAddress(){
    	return this.sender;
    }
    public String getHtmlTextOriginal(){ return this.htmlTextOriginal; 
    }
    
    public void setAccessKey(String accessKey){
    	this.accessKey = accessKey;
    }
    
    public void setSecretKey(String secretKey){
    	this.secretKey = secretKey;
    }
    
    public String getAccessKey(){return accessKey; }
    
    public String getSecretKey(){return secretKey; }
    
    /**
     * Both keys must be set and non-empty for this to return true.
     */
    public boolean credentialsCheck(){
    	if (this.accessKey != null && this.accessKey.isEmpty() == false && this.secretKey != null && this.secretKey.isEmpty() == false)
    		return true;
    	else
    		return false;
    }

    /**
     * Sets the text of the message.
     *
     * @param plainText the text.
     * @throws MessagingException on error.
     */
    public void setPlainText(String plainText) throws MessagingException
    {
        // Any body change invalidates the cached built message.
        completeMessage = null;
        
        if(plainText == null)
            plainTextPart = null;
        else
        {
            if(plainTextPart == null)
                plainTextPart = new MimeBodyPart();
                
            // The character set in force now is used; a later setCharacterSet does not re-encode
            // this part.
            plainTextPart.setText(plainText, characterSet);
            plaintextOverride = plainText;
            // The first non-null text becomes the template that bodySubstitute restarts from.
            if(plainTextOriginal == null)
                plainTextOriginal = plainText;
        }
    }

    /**
     * Get the text for the message - does not do substitutions.
     *
     * @return the string.
     */
    public String getPlainText()
    {
        // Substituted text takes precedence over the template.
        return plaintextOverride != null ? plaintextOverride : plainTextOriginal;
    }

    public void setUnknownText(String unknownText, String contentType) throws MessagingException
    {
        unknownPart = new MimeBodyPart();
        unknownPart.setText(unknownText, characterSet, contentType);
        completeMessage = null;
    }

    /**
     * Sets the text of the message.
     *
     * @param htmlText the text.
     * @throws MessagingException on error.
     */
    public void setHtmlText(String htmlText) throws MessagingException
    {
        // Any body change invalidates the cached built message.
        completeMessage = null;
        
        if(htmlText == null)
            htmlPart = null;
        else
        {
            htmlPart = new MimeBodyPart();
            completeMessage = null;
            htmlOverride = htmlText;
            htmlPart.setText(htmlText, characterSet, "html");
            
            // The first non-null HTML becomes the substitution template; later calls only replace
            // the override.
            if(htmlTextOriginal == null)
                htmlTextOriginal = htmlText;
            else
                log.log(Level.INFO, "Updated html text, new content type " + htmlPart.getContentType());
        }
    }

    /**
     * Get the text for the message - does not do substitutions.
     *
     * @return the string.
     */
    public String getHtmlText()
    {
        return htmlOverride != null ? htmlOverride : htmlTextOriginal;
    }

    /**
     * Add an attachment to this message.
     *
     * @param attachment the attachment to add.
     */
    public void addAttachment(DataSource attachment)
    {
        attachments.add(attachment);
        completeMessage = null;
    }
    
    public void addAmazonInlineAttachment(String contentID, DataHandler attachment) throws MessagingException
    {
        MimeBodyPart bodyPart = new MimeBodyPart();
        bodyPart.setDataHandler(attachment);
        // The Content-ID is stored exactly as given. Unlike addInlineAttachment, no angle brackets
        // are added.
        bodyPart.setHeader("Content-ID", contentID);
        
        // determine the content type from the file name
        String fileName = attachment.getDataSource().getName();
        String mime = null;
        // The extension check is case-sensitive. Other names fall back to the MimetypesFileTypeMap
        // lookup.
        if(fileName.endsWith(".png"))
            mime = "image/png";
        else if(fileName.endsWith(".jpg") || fileName.endsWith(".jpeg"))
            mime = "image/jpeg";
        else
            mime = new MimetypesFileTypeMap().getContentType(fileName);
        bodyPart.setHeader("Content-type", mime);

        // flag the attachment as an inline resource
        bodyPart.setHeader("Content-Disposition", "inline");

        inlineAttachments.add(bodyPart);
        completeMessage = null;
    }

    /**
     * Add an attachment to this message.
     *
     * @param contentId the content ID to use for substitution.
     * @param attachment the attachment to add.
     */
    public void addInlineAttachment(String contentId, DataHandler attachment) throws MessagingException
    {
        MimeBodyPart inline = new MimeBodyPart();
        // The header carries the id in angle brackets, while the HTML refers to it as cid:
        // followed by the bare id.
        inline.setContentID("<" + contentId + ">");
        inline.setDataHandler(attachment);
        inline.setFileName(attachment.getName());
        inlineAttachments.add(inline);
        completeMessage = null;
    }

    /**
     * Sets the from address for this message.
     *
     * @param from the address.
     * @throws MessagingException on error.
     */
    public void setFrom(InternetAddress from) throws MessagingException
    {
    	// Encoding comes first so the stored sender string carries the encoded display name.
    	encodePersonalName(from);
    	this.sender = from.toString();
        mimeMessage.setFrom(from);
    }

	private void encodePersonalName(InternetAddress from)
	{
		if (from.getPersonal() != null)
    	{
    		try
			{
				// Re-setting the name with UTF-8 lets non-ASCII display names be encoded in the
				// header. If the charset is unsupported, the name stays as it was.
				from.setPersonal(from.getPersonal(), "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				log.log(Level.WARNING, "Unable to encode personal name '" + from.getPersonal() + "'");
			}
    	}
	}

    /**
     * Sets the subject for this message.
     *
     * @param subject the subject to set.
     * @throws MessagingException on error.
     */
    public void setSubject(String subject) throws MessagingException
    {
        mimeMessage.setSubject(subject, "UTF-8");
    }

    /**
     * Returns the subject for this message.
     *
     * @return the subject for the message.
     * @throws MessagingException if a MessagingException occurs on getting the subject.
     */
    
    public String getSubject() throws MessagingException
    {
        return mimeMessage.getSubject();
    }

    /**
     * The body is routed by EmailerPlugin.isHtml. Setting one kind leaves the other kind from
     * earlier calls in place, so plain and html can coexist.
     */
    public void setBody(String body) throws MessagingException
    {
    	if (body == null)
    	{
    		setHtmlText(null);
    		setPlainText(null);
    	} else
        if(EmailerPlugin.isHtml(body))
            setHtmlText(body);
        else
            setPlainText(body);
    }

    /**
     * Expose the "complete" MimeMessage as an object.  This should only be called
     * after buildMimeMessage().
     *
     * @return the MimeMessage object.
     */
    public MyMimeMessage getMimeMessage(){ return mimeMessage; }

    /**
     * Get the email addresses of all recipients of this message.
     *
     * @return the recipients' email addresses.
     * @throws MessagingException if a MessagingException occurs while getting the addresses.
     */
    public Address[] getAllRecipients() throws MessagingException
    {
        return mimeMessage.getAllRecipients();
    }

    public void setRecipients(Message.RecipientType type, String recipientList) throws MessagingException
    {
        // The list is parsed with strict set to false, and each display name is encoded before the
        // addresses are stored.
        InternetAddress[] addrArray = InternetAddress.parse(recipientList, false);
    	for(int i=0; i<addrArray.length; i++)
        {
            InternetAddress eachAddr = addrArray[i];
            encodePersonalName(eachAddr);
        }
        
        mimeMessage.setRecipients(type, addrArray);
    }

    public void addFroms(String froms) throws MessagingException
    {
        InternetAddress[] addrArray = InternetAddress.parse(froms, false);
        for(int i=0; i<addrArray.length; i++)
        {
            InternetAddress eachAddr = addrArray[i];
            encodePersonalName(eachAddr);
        }
        
        mimeMessage.addFrom(addrArray);
    }

    public void addRecipients(Message.RecipientType type, String recipientList) throws MessagingException
    {
        InternetAddress[] addrArray = InternetAddress.parse(recipientList, false);
        for(int i=0; i<addrArray.length; i++)
        {
            InternetAddress eachAddr = addrArray[i];
            encodePersonalName(eachAddr);
        }
        
        mimeMessage.addRecipients(type, addrArray);
    }

    public void clearRecipients() throws MessagingException
    {
        // Empty arrays clear TO, CC and BCC; From and other headers are untouched.
        InternetAddress[] emptyRecipientList = new InternetAddress[0];
        mimeMessage.setRecipients(MimeMessage.RecipientType.TO, emptyRecipientList);
        mimeMessage.setRecipients(MimeMessage.RecipientType.CC, emptyRecipientList);
        mimeMessage.setRecipients(MimeMessage.RecipientType.BCC, emptyRecipientList);
    }

    /**
     * Return an array of all headers with the given name.
     *
     * @param name the name of the header.
     * @return the array of header strings.
     */
    public String[] getHeaders(String name)
    {
        try
		{
			return mimeMessage.getHeader(name);
		} catch (MessagingException e)
		{
			throw new RuntimeException(e);
		}
    }

    /**
     * Set the given header name.
     *
     * @param name the name to set.
     * @param value the value to set.
     * @throws MessagingException on error.
     */
    public void setHeader(String name, String value) throws MessagingException
    {
        mimeMessage.setHeader(name, value);
    }

    /**
     * Build the MimeMessage into the object.
     *
     * @throws MessagingException on error.
     * @throws IOException on error.
     */
    public MyMimeMessage buildMimeMessage() throws MessagingException, IOException
    {
        // The cached message is the same object as mimeMessage. Header setters write to it
        // directly, so they still apply without a rebuild.
        if(completeMessage != null)
            return completeMessage;

        int bodyCount = 0;
        if ( plainTextPart != null ) bodyCount++;
        if ( htmlPart != null ) bodyCount++;
        if ( unknownPart != null ) bodyCount++;

        // With no body and no attachments, the message gets an empty text body.
        if(bodyCount == 0 && attachments.isEmpty() && inlineAttachments.isEmpty())
            // blank mail - not much we can do!
            mimeMessage.setText("");
        else if (attachments.isEmpty() && inlineAttachments.isEmpty() && bodyCount==1)
        {
            // just one body part - no need to make it a "multipart/" thing
            if ( plainTextPart != null ) 
            {
                // The current override, or else the template, is used; it matches the text already
                // in plainTextPart.
                mimeMessage.setText(getPlainText(), characterSet);
            }
            else
            if ( htmlPart != null )
            {
                mimeMessage.setText(getHtmlText(), characterSet, "html");
            }
            else
            {
                // The unknown part's content is copied along with its content type.
                mimeMessage.setContent(unknownPart.getContent(), unknownPart.getContentType());
            }
        }
        else if(inlineAttachments.isEmpty())
        {
            // One body part or none (a blank one is added below) with attachments gives a mixed top
            // level; two or more bodies give alternative. For example, plain plus html plus one
            // file gives alternative[plain, mixed[html, file]].
            MimeMultipart multipart = new MimeMultipart(bodyCount<=1 ? "mixed" : "alternative");
            mimeMessage.setContent(multipart);

            if ( plainTextPart != null )
                multipart.addBodyPart(plainTextPart);
            
            if ( (htmlPart!=null || unknownPart!=null) && !attachments.isEmpty() )
            {
            	// with attachments present, the html/unknown body and the attachments go
            	//  into a nested multipart
                MimeMultipart tmpMulti = new MimeMultipart();
                MimeBodyPart part = new MimeBodyPart();
                part.setContent(tmpMulti);
                multipart.addBodyPart(part);
                
                // Parts added from here on go into the nested multipart instead of the top level.
                multipart = tmpMulti;
            }

            if ( htmlPart != null )
                multipart.addBodyPart(htmlPart);
            
            if ( unknownPart != null )
                multipart.addBodyPart(unknownPart);
            
            // and if no inline html/text body part, we need to add a blank one, so it doesn't
            //  mistake the first attachment for the mail body
            if ( multipart.getCount() == 0 )
            {
                MimeBodyPart blankBody = new MimeBodyPart();
                blankBody.setText(" ");
                multipart.addBodyPart(blankBody);
            }

            for(Iterator<DataSource> iterator = attachments.iterator(); iterator.hasNext(); )
            {
                DataSource eachDataSource = iterator.next();
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(eachDataSource));
                part.setFileName(eachDataSource.getName());
                // text attachments are sent quoted-printable
                if(eachDataSource.getName().endsWith(".tab") || 
                   eachDataSource.getName().endsWith(".txt")  ||
                	eachDataSource.getName().endsWith(".csv"))
                	part.setHeader("Content-Transfer-Encoding", "quoted-printable");
	            multipart.addBodyPart(part);
            }
        }
        else
        {
            // With inline attachments, formats as:
            //  mixed
            //      related
            //          alternative
            //              . text/plain part
            //              . text/html part
            //          . inline resources
            //      attachments

            MimeMultipart attachmentAndContent = new MimeMultipart("mixed");
            MimeMultipart textAndInlineAttachments = new MimeMultipart("related");
            MimeMultipart textParts = new MimeMultipart("alternative");
            
            if ( plainTextPart != null )
                textParts.addBodyPart(plainTextPart);

            if ( htmlPart != null )
                textParts.addBodyPart(htmlPart);

            if ( unknownPart != null )
                textParts.addBodyPart(unknownPart);

            // need at least one part for the content or it gets confused
            if(textParts.getCount() == 0)
            {
                MimeBodyPart blankBody = new MimeBodyPart();
                blankBody.setText(" ");
                textParts.addBodyPart(blankBody);
            }

            MimeBodyPart mbpBody = new MimeBodyPart();
            mbpBody.setContent(textParts);
            textAndInlineAttachments.addBodyPart(mbpBody);
            MimeBodyPart textAndInlineBodyPart = new MimeBodyPart();
            textAndInlineBodyPart.setContent(textAndInlineAttachments);
            attachmentAndContent.addBodyPart(textAndInlineBodyPart);

            // Inline resources follow the text body, so the body stays the first part of the
            // related multipart, which is its root by default.
            for(Iterator<MimeBodyPart> iterator = inlineAttachments.iterator(); iterator.hasNext(); )
            {
                MimeBodyPart eachResourcePart = iterator.next();
                textAndInlineAttachments.addBodyPart(eachResourcePart);
            }

            for(Iterator<DataSource> iterator = attachments.iterator(); iterator.hasNext(); )
            {
                DataSource eachDataSource = iterator.next();
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(eachDataSource));
                part.setFileName(eachDataSource.getName());
                attachmentAndContent.addBodyPart(part);
            }

            mimeMessage.setContent(attachmentAndContent);
        }

        completeMessage = mimeMessage;
        return mimeMessage;
    }

    /**
     * Remove a header from the message.
     *
     * @param header the header to remove.
     * @throws MessagingException on error.
     */
    public void removeHeader(String header) throws MessagingException
    {
        mimeMessage.removeHeader(header);
    }

    /**
     * Set the character set to use with the message.  Note that this will not change the encoding used for text
     * already added; it must be set before adding any text.
     *
     * @param characterSet the character set to use.
     */
    public void setCharacterSet(String characterSet)
    {
        this.characterSet = characterSet;
    }

    public void setBodyFile(URL url, boolean embedResources) throws IOException, MessagingException
    {
        String pathLower = url.getPath().toLowerCase();
        if ( pathLower.endsWith(".mhtml") || pathLower.endsWith(".mht") )
            setBodyFileMHTML(url);
        else
            setBodyFileHTML(url, embedResources);
    }

    private void setBodyFileMHTML(URL url) throws IOException, MessagingException
    {
        InputStream asStream = url.openStream();
        try
        {
            Properties props = System.getProperties();
            Session session = Session.getDefaultInstance(props);
            MimeMessage tmpMessage = new MimeMessage(session, asStream);
            // The MHTML file must parse as multipart, and its first part must be text for the
            // String cast.
            MimeMultipart tmpContent = (MimeMultipart)tmpMessage.getContent();
            
            BodyPart mainBodyPart = tmpContent.getBodyPart(0);
            String html = (String)mainBodyPart.getContent();
            
            // strip out anything before the start of the HTML
            html = html.replaceAll("^[^<]*", "");
            
            // Parts start at index 1 because part 0 is the HTML body. Parts without a
            // Content-Location header are skipped.
            for(int i=1; i<tmpContent.getCount(); i++)
            {
                BodyPart part = tmpContent.getBodyPart(i);
                String[] contentLocationHeader = part.getHeader("Content-Location");
                if ( contentLocationHeader!=null && contentLocationHeader.length!=0 )
                {
                    DataSource ds = new MimePartDataSource((MimePart)part);
                    DataHandler dh = new DataHandler(ds);

                    // Time plus a random number keeps ids distinct across parts and across
                    // repeated calls.
                    String contentId = String.valueOf(System.currentTimeMillis()) + "." + Math.random();
                    addInlineAttachment(contentId, dh);
                    // Every occurrence of the Content-Location value in the HTML is replaced.
                    html = html.replace(contentLocationHeader[0], "cid:" + contentId);
                }
            }
            
            setHtmlText(html);
        }
        finally
        {
            asStream.close();
        }
    }
    
	private void setBodyFileHTML(URL url, boolean embedResources) throws IOException,
			MessagingException
	{
        String html = IOUtils.getUrlContents(url.toString());
        String finalHtml;
        
        if ( embedResources )
        {
    	    // check for all tags with SRC=... or HREF=... following them
    	    Pattern resourceURLPattern = Pattern.compile("(<[^>]+src=\"|<[^>]+href=\")([^\"]+)(\")", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    	    
    	    Matcher matcher = resourceURLPattern.matcher(html);
    	    // The buffer starts 10% larger than the page to leave room for the rewritten
    	    // references. A 10,000-character page gets 11,000.
    	    StringBuffer sb = new StringBuffer((int)(html.length() * 1.1));
    	    List<MimeBodyPart> resources = new LinkedList<MimeBodyPart>();
    	    while(matcher.find())
    	    {
    	        String location = matcher.group(2); // 2 = url
    	        // Relative locations resolve against the page URL. For example, img/a.png on a
    	        // page at dir/page.html becomes dir/img/a.png.
    	        URL absoluteResourceUrl;
    	        try
    	        {
    	            absoluteResourceUrl = new URL(url, location);
    	        }
    	        catch (MalformedURLException e)
    	        {
    	            // A link whose scheme URL does not know, such as tel:, is left unchanged.
    	            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
    	            continue;
    	        }
    	        boolean didEmbed = false;
    	        
    	        // Only fetch a few known simple things from the HTML page - we
    	        //  can't know what that file might try to pull in next (and if
    	        //  on the local disk, it could roam up the file system with ../
    	        if ( embedResources && isEmbeddable(matcher.group()) )
    	        {
    	            try
    	            {
    	                log.log(Level.INFO, "Fetching HTML page resource " + location + " from tag " + matcher.group());
	    	            // Ids run resource1, resource2 and so on by embed count, so they are
	    	            // unique within one page. They hold only letters and digits, so the
	    	            // replacement needs no quoting.
	    	            String contentId = "resource" + (resources.size() + 1);
	    	            MimeBodyPart resourcePart = new MimeBodyPart();
	    	            resourcePart.setContentID("<" + contentId + ">");
	                    resourcePart.setDisposition("inline");
	                    resourcePart.setDataHandler(new DataHandler(absoluteResourceUrl));
	    	            resources.add(resourcePart);
	        	        matcher.appendReplacement(sb, "$1cid:" + contentId + "$3");
	        	        didEmbed = true;
    	            }
    	            catch (Throwable e)
    	            {
    	                // not found; default to just quoting the URL
    	                log.log(Level.WARNING, "Could not get content for message resource " + matcher.group());
    	            }
    	        }
    	        
    	        if ( !didEmbed )
    	            matcher.appendReplacement(sb, "$1" + Matcher.quoteReplacement(absoluteResourceUrl.toString()) + "$3");
    	    }
            matcher.appendTail(sb);
    	    finalHtml = sb.toString();
    	    // This replaces every inline attachment added earlier, including those from a previous
    	    // call.
    	    this.inlineAttachments = resources;
        }
        else
        {
            finalHtml = html;
        }
        
        // setHtmlText records the original only when it is null, so clearing it lets a second page
        // load become the new template.
        this.htmlTextOriginal = null;  // if this has been called twice
	    this.setHtmlText(finalHtml);
	}

	private boolean isEmbeddable(String s)
	{
	    // The match is case-sensitive and needs a lowercase tag name followed by a space, so
	    // "<IMG" is not embedded. A link qualifies only when "stylesheet" appears in double quotes
	    // after the tag start.
	    if ( s.startsWith("<img ") )
	        return true;
	    if ( s.startsWith("<link ") && s.indexOf("\"stylesheet\"")>0 )
	        return true;
	    
	    return false;
	}
	
    /**
     * Alter the text of the message according to a search and replace.
     *
     * @param searchString the string to search for.
     * @param replaceString the string to replace it with.
     * @throws MessagingException on error.
     */
    public void bodySubstitute(String searchString, String replaceString) throws MessagingException
    {
        // set up for case-insensitive and remove any special pattern meaning in the strings
        Pattern p = Pattern.compile("\\Q" + searchString + "\\E", 
                Pattern.CASE_INSENSITIVE);
        // Backslashes are doubled before dollars are escaped, so the replacement is taken
        // literally by Matcher.replaceAll. Escaping dollars first would have their new backslashes
        // doubled again. For example, "$5" becomes "\$5" and "a\b" becomes "a\\b".
        replaceString = replaceString.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");
        
        // After a send, the next substitution starts again from the original templates rather than
        // from text already filled in for the previous record.
        if ( didSend )
        {
            // previous sends have been performed on this record, so reset the
            // body parts to the original text
            htmlOverride = null;
            plaintextOverride = null;
            didSend = false;
        }

        if(htmlTextOriginal != null)
        {
            log.log(Level.FINE, "Replacing '" + searchString + "' with '" + replaceString + "' in HTML part");
            log.log(Level.INFO, "Replacing '" + searchString + "'");

            // Within one record, substitutions chain: each one works on the result of the previous
            // one.
            String templateToUse = htmlOverride == null ? htmlTextOriginal : htmlOverride;
            // htmlTextOriginal is already set, so setHtmlText only replaces the override and the
            // part; the template survives for the next record.
            setHtmlText(p.matcher(templateToUse).replaceAll(replaceString));
        }
        if(plainTextOriginal != null)
        {
            log.log(Level.FINE, "Replacing '" + searchString + "' with '" + replaceString + "' in plaintext part");
            log.log(Level.INFO, "Replacing '" + searchString + "'");

            String templateToUse = plaintextOverride == null ? plainTextOriginal : plaintextOverride;
            setPlainText(p.matcher(templateToUse).replaceAll(replaceString));
        }
    }
    
    public void setDidSend(boolean didSend)
    {
        this.didSend = didSend;
    }
    
	/**
	 * The size is measured by writing the built message to a counting stream.
	 */
	public int calculateMessageSize() throws MessagingException, IOException
	{
		CountOutputStream outputStream = new CountOutputStream();
		MyMimeMessage message = buildMimeMessage();
		try
		{
			message.writeTo(outputStream);
		}
		finally
		{
			// writeTo installs a byte-counting wrapper. Resetting it keeps this dry run from
			// showing as send progress.
			message.resetBytesSent();
		}
		return outputStream.getLength();
	}
	
	public int getBytesSent() throws MessagingException, IOException
	{
		MyMimeMessage message = buildMimeMessage();
		return message.getBytesSent();
	}
	
	public Callable<Integer> getProgressMonitor() throws MessagingException, IOException
	{
		MyMimeMessage message = buildMimeMessage();
		return message.getProgressMonitor();
	}

	public String getRawMessageContent() throws IOException, MessagingException
	{
        MyMimeMessage myMimeMessage = buildMimeMessage();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		myMimeMessage.writeTo(baos);
		// Any byte above 127 in the written message decodes as a replacement character.
		return new String(baos.toByteArray(), "US-ASCII");
	}

	public void setRawMessageContent(Session session, String raw) throws UnsupportedEncodingException, MessagingException
	{
		// Parsing replaces the working message and primes the build cache in one step. Body and
		// attachment fields are not applied while that cache stands; any text or attachment setter
		// clears it, and the next build then writes the held content onto this parsed message.
		completeMessage = mimeMessage = new MyMimeMessage(session, new ByteArrayInputStream(raw.getBytes("UTF-8")));
		// the parsed message is cached as the complete message, so buildMimeMessage returns it unchanged
		
		this.sender = mimeMessage.getFrom().length==0 ? null : mimeMessage.getFrom()[0].toString();
	}
	
    public class MyMimeMessage extends MimeMessage
    {
        private String messageIdOverride;
        private InterruptibleOutputStream outputStreamSendWrapper;

        public MyMimeMessage(Session session)
        {
            super(session);
        }

        public MyMimeMessage(Session session, InputStream raw) throws MessagingException
        {
            super(session, raw);
        }

        public int getBytesSent() {
            // This is 0 before any write and after a reset.
            return outputStreamSendWrapper==null ? 0 : outputStreamSendWrapper.getBytesTransferred();
        }

        public void resetBytesSent()
        {
            outputStreamSendWrapper = null;
        }
        
        @Override
        public void writeTo(OutputStream os, String[] ignoreList) throws IOException, MessagingException
        {
            // Each write installs a fresh wrapper, so the byte count restarts at 0.
            outputStreamSendWrapper = new InterruptibleOutputStream(os);
            super.writeTo(outputStreamSendWrapper, ignoreList);
        }

        public Callable<Integer> getProgressMonitor()
        {
            // The field is read on every call, so the monitor follows whichever wrapper the latest
            // writeTo installed.
            return new Callable<Integer>()
            {
                @Override
                public Integer call() throws Exception
                {
                    return outputStreamSendWrapper==null ? 0 : outputStreamSendWrapper.getBytesTransferred();
                }
            };
        }
        
        @Override
        protected void updateMessageID() throws MessagingException {
            // JavaMail calls this from saveChanges. An explicitly set Message-ID is kept instead
            // of a generated one.
            if(messageIdOverride != null)
                setHeader("Message-ID", messageIdOverride);
            else
                super.updateMessageID();
        }

        @Override
        public void setHeader(String name, String value) throws MessagingException
        {
            super.setHeader(name, value);
            if("message-id".equalsIgnoreCase(name))
            {
                // A null or empty value leaves any earlier override in place. removeHeader does
                // not clear the override either, so saving restores it.
                if(value != null && value.length() != 0)
                    messageIdOverride = value;
            }
        }
    }
}
