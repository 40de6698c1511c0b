package br.com.raldazo.taxifonedriver.message;

import br.com.raldazo.taxifonedriver.service.MessageBuilder;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * Base of every message exchanged with the server. On the wire a message is a JSON object with a
 * "header" and a "body". The instance is its own Gson adapter: MessageBuilder.messageToJson
 * registers it for the whole Message hierarchy, and header and body are then written with a plain
 * Gson, so the adapter is not entered again.
 */
public abstract class Message<B extends MessageBody> implements Serializable, JsonSerializer<Message>, JsonDeserializer<Message> {

    private MessageHeader header;

    public MessageHeader getHeader() {
        return header;
    }

    public void setHeader(MessageHeader header) {
        this.header = header;
    }

    public abstract B getBody();

    public abstract void setBody(B body);

    /**
     * A message without body (header only) is written with an empty body object.
     */
    @Override
    public JsonElement serialize(Message message, Type type, JsonSerializationContext context) {
        Gson gson = new Gson();
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("header", gson.toJsonTree(message.getHeader()));
        jsonObject.add("body", message.getBody() == null ? new JsonObject() : gson.toJsonTree(message.getBody()));
        return jsonObject;
    }

    /**
     * Reads the typed message through MessageBuilder, which picks the class from the header's
     * messageType. Unknown types give null.
     */
    @Override
    public Message deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement header = jsonObject.get("header");
        JsonElement body = jsonObject.get("body");
        return MessageBuilder.messageFromHeaderAndBody(header == null ? null : header.toString(), body == null ? null : body.toString());
    }
}
