/*
 * Wraps a message body with a random UUID id, then runs a Gson round trip that serializes a login
 * message to JSON, parses it back and prints the result.
 */
package br.com.raldazo.taxifonedriver.experiments;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.UUID;

public class MessageExp<T extends MessageBodyExp> {
    public T body;
    public String id;

    public static <T extends MessageBodyExp> MessageExp<T> create(T body) {
        MessageExp<T> response = new MessageExp<>();
        // Each call gets a fresh random UUID, so messages with equal bodies still have different
        // ids.
        response.id = UUID.randomUUID().toString();
        response.body = body;
        return response;
    }

    public static void executeMessageExperiments() {
        try {
            LoginBodyExp login = new LoginBodyExp("a");
            MessageExp<LoginBodyExp> loginMessage = MessageExp.create(login);

            String json = new Gson().toJson(loginMessage);
            System.out.println("json: " + json);

            // The anonymous TypeToken subclass keeps the generic argument, so Gson builds body as
            // a LoginBodyExp despite erasure.
            MessageExp<LoginBodyExp> restoredLoginMessage = new Gson().fromJson(json, new TypeToken<MessageExp<LoginBodyExp>>() {}.getType());

            System.out.println("restoredLoginMessage: " + restoredLoginMessage);

            System.out.println("sucesso");
        }
        catch (Exception e) {
            // Any serialization or parsing failure is printed here and not rethrown.
            e.printStackTrace();
            System.out.println("erro");
        }
    }
}
