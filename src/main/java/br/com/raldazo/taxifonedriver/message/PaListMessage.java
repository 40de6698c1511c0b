/*
 * Receives the server's PA list. The body starts as null and is filled when a message is read, so
 * getBody can return null on an empty message.
 */
package br.com.raldazo.taxifonedriver.message;

import java.util.List;

/**
 * The PA list sent by the server, answering a RequestPaListMessage.
 */
public class PaListMessage extends Message<PaListMessage.PaListMessageBody> {

    private PaListMessageBody body;

    public PaListMessage() {
    }

    @Override
    public PaListMessageBody getBody() {
        return body;
    }

    @Override
    public void setBody(PaListMessageBody body) {
        this.body = body;
    }

    public static class PaListMessageBody extends MessageBody {

        /**
         * Null when the JSON has no paList key. The getter returns the same list, not a copy.
         */
        private List<String> paList;

        public List<String> getPaList() {
            return paList;
        }
    }
}
