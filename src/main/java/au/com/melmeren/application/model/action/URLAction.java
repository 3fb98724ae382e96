/*
 * Action that holds a single URL. equals and hashCode both build on the base class and add the url
 * null-safely, so equal actions hash alike. toString writes the same colon-separated key=value
 * layout as the other actions, with the url form-encoded.
 */
package au.com.melmeren.application.model.action;

import au.com.melmeren.ruleEngine.model.action.ActionBase;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(prefix="")
@Setter
@Getter 
public final class URLAction extends ActionBase implements Serializable
{
    private String url;

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(! (o instanceof URLAction))
        {
            return false;
        }
        if(! super.equals(o))
        {
            return false;
        }

        URLAction urlAction = (URLAction) o;

        return url != null ? url.equals(urlAction.url) : urlAction.url == null;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Standard 31-multiplier mix: a null url adds 0, so the result is 31 times the base hash.
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // Stays null if encoding throws, in which case toString returns null.
        String result = null;
        try
        {
            StringBuilder sb = new StringBuilder();
            sb.append("class");
            sb.append("=");
            sb.append(getClass().getSimpleName());
            sb.append(":");
            sb.append("actionName");
            sb.append("=");
            sb.append(getActionName());
            sb.append(":");
            sb.append("url");
            sb.append("=");
            // Encoding keeps the url's own ':' and '=' apart from the field separators, e.g.
            // "a:b=c" becomes "a%3Ab%3Dc". A null url prints as "null".
            sb.append(url != null ? URLEncoder.encode(url, "UTF-8") : null);
            sb.append(":");
            sb.append("id");
            sb.append("=");
            sb.append(getID());

            result = sb.toString();
        }
        catch(UnsupportedEncodingException e)
        {
            //ignore this exception
        }
        return result;
    }
}
