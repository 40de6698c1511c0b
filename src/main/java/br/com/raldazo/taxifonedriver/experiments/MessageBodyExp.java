/*
 * Abstract base that gives each message body a type field, which LoginBodyExp leaves unset.
 */
package br.com.raldazo.taxifonedriver.experiments;

public abstract class MessageBodyExp {
    public String type;
}
