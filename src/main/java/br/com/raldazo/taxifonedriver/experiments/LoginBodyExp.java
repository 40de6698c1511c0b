/*
 * Login message body that stores the given login string in param1.
 */
package br.com.raldazo.taxifonedriver.experiments;

public class LoginBodyExp extends MessageBodyExp {
    public String param1;

    public LoginBodyExp(String login) {
        this.param1 = login;
    }
}
