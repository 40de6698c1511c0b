package br.com.raldazo.taxifonedriver.messagejob;

import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.message.MessageBody;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A message sent to the server whose answer is awaited (see MessageAwareActivity.postMessageJob).
 * M is the message sent, B its body and R the type of the answer. start() builds the message; the
 * answer is the incoming R whose header messageOriginId is the id of the message sent.
 */
public abstract class MessageJob<M extends Message<B>, B extends MessageBody, R extends Message> {

    protected M message;

    private MessageJobResult<R> result;

    /**
     * Builds the message to send into the message field.
     */
    public abstract void start();

    public abstract String getJobType();

    /**
     * Called after a successful answer, before the activity is told.
     */
    public abstract void onResultSuccess();

    public M getMessage() {
        return message;
    }

    public MessageJobResult<R> getResult() {
        return result;
    }

    public void setResult(MessageJobResult<R> result) {
        this.result = result;
    }

    /**
     * Whether the answer reports success. Jobs whose answer can carry a refusal override this.
     */
    public boolean isResponseSuccess(R responseMessage) {
        return true;
    }

    /**
     * True when the message is this job's answer: of the answer type R and answering the message
     * sent.
     */
    public boolean isResponse(Message incomingMessage) {
        if (message == null || message.getHeader() == null || incomingMessage == null || incomingMessage.getHeader() == null) {
            return false;
        }

        String messageId = message.getHeader().getMessageId();
        return messageId != null
                && messageId.equals(incomingMessage.getHeader().getMessageOriginId())
                && getResponseMessageClass().isInstance(incomingMessage);
    }

    /**
     * The class R, read from the type arguments the subclass gives to MessageJob.
     */
    private Class<?> getResponseMessageClass() {
        Class<?> clazz = getClass();
        while (clazz.getSuperclass() != MessageJob.class) {
            clazz = clazz.getSuperclass();
        }

        Type responseType = ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[2];
        if (responseType instanceof ParameterizedType) {
            responseType = ((ParameterizedType) responseType).getRawType();
        }
        return (Class<?>) responseType;
    }
}
