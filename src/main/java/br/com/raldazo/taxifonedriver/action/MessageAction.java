package br.com.raldazo.taxifonedriver.action;

import android.content.Context;

import br.com.raldazo.taxifonedriver.message.Message;

/**
 * What the app does with a message of one type received from the server.
 */
public interface MessageAction {

    void execute(Message message, Context context);
}
