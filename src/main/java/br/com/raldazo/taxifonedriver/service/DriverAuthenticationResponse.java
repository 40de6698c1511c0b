package br.com.raldazo.taxifonedriver.service;

/**
 * Answer of the driver authentication: on success the driver's prefix (car number), which becomes
 * the company's remote id.
 */
public class DriverAuthenticationResponse extends GenericResponse {

    private String prefixo;

    public String getPrefixo() {
        return prefixo;
    }
}
