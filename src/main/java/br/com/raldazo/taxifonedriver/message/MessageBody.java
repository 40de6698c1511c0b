package br.com.raldazo.taxifonedriver.message;

import java.io.Serializable;

/**
 * Base of every message body. The field names of a body are its JSON keys.
 */
public abstract class MessageBody implements Serializable {
}
