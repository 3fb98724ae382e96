/*
 * A serializable bean of six strings and a float distance; each setter stores its argument
 * unchanged, with no validation, and each getter returns whatever was last set.
 */
package au.com.melmeren.web.api.model.rules;

import java.io.Serializable;

/**
 * Device state sent along with a rules request (on the wire, the client data).
 */
public class RuleDetails implements Serializable {
    /**
     * Null until set, like every String field here.
     */
    private String id;
    private String title;
    private String name;
    private String message;
    private String type;
    private String data;
    /**
     * Being a primitive, it starts at 0.0 when never set, so an unset distance cannot be told
     * apart from a real zero.
     */
    private float distance;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
