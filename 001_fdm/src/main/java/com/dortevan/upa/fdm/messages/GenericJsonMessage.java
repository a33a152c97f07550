/*
 * Wraps a JSON string as an opaque framework message whose payload is built once in the
 * constructor from the message object itself.
 */
package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.codec.DataTypes;
import org.json.JSONObject;

public class GenericJsonMessage extends FrameworkMessage {
    private String itemName = "JSON";
    private String jsonString = "";
    private String payload = "";

    public GenericJsonMessage(String itemName, String jsonString) {
        super();
        this.itemName = itemName;
        this.jsonString = jsonString;
        setContainerType(DataTypes.OPAQUE);
        // JSONObject reads this object's public getters at this point, after the name, JSON string
        // and container type are set, so later changes do not reach payload.
        JSONObject jsonObject = new JSONObject(this);
        payload = jsonObject.toString();
    }

    @Override
    public int getBufferSize() {
        return payload.getBytes().length + 256;
    }

    public String getJSONString() {
        return jsonString;
    }

    public String getPayload() {
        return payload;
    }

    @Override public String getName() {
        return itemName;
    }
}
