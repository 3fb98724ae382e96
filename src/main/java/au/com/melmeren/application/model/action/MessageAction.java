/*
 * Action that carries a message, a title and an icon URL. Lombok generates setters for all three
 * fields, but getters only for message and title. equals adds all three fields to the base class's
 * comparison, while toString renders the fields as colon-separated key=value pairs.
 */
package au.com.melmeren.application.model.action;

import au.com.melmeren.ruleEngine.model.action.ActionBase;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(prefix="")
@Setter
public final class MessageAction extends ActionBase implements Serializable
{
    @Getter
    private String message;
    @Getter
    private String title;
    private String iconURL;

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(! (o instanceof MessageAction))
        {
            return false;
        }
        // Delegating first means two messages with equal fields still differ if their base-class
        // state differs.
        if(! super.equals(o))
        {
            return false;
        }

        MessageAction that = (MessageAction) o;

        // Null-safe checks: two null fields count as equal, while null and non-null are not.
        if(iconURL != null ? ! iconURL.equals(that.iconURL) : that.iconURL != null)
        {
            return false;
        }
        if(message != null ? ! message.equals(that.message) : that.message != null)
        {
            return false;
        }
        return title != null ? title.equals(that.title) : that.title == null;
    }
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Produces "class=MessageAction:actionName=…:message=…:title=…:id=…", leaving out iconURL.
        // A null message or title appears as the text "null".
        sb.append("class");
        sb.append("=");
        sb.append(MessageAction.class.getSimpleName());
        sb.append(":");
        sb.append("actionName");
        sb.append("=");
        sb.append(getActionName());
        sb.append(":");
        sb.append("message");
        sb.append("=");
        sb.append(message);
        sb.append(":");
        sb.append("title");
        sb.append("=");
        sb.append(title);
        sb.append(":");
        sb.append("id");
        sb.append("=");
        sb.append(getID());

        return sb.toString();
    }
}
