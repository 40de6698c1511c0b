/*
 * Builds a job request. The body is created with the message, so callers fill it through the
 * setters, and the Message adapter writes each field under its own name.
 */
package br.com.raldazo.taxifonedriver.message;

/**
 * Asks the server to create a job for a client (company code, RE or name, phone).
 */
public class GenerateJobMessage extends Message<GenerateJobMessage.Body> {

    private Body body = new Body();

    public GenerateJobMessage() {
    }

    @Override
    public Body getBody() {
        return body;
    }

    @Override
    public void setBody(Body body) {
        this.body = body;
    }

    public static class Body extends MessageBody {

        /**
         * The body has setters but no getters. Fields left unset stay null, and a plain Gson
         * leaves null fields out, so those keys are absent from the JSON.
         */
        private String type;
        private String companyCode;
        private String reOrName;
        private String phone;
        private String password;

        public void setType(String type) {
            this.type = type;
        }

        public void setCompanyCode(String companyCode) {
            this.companyCode = companyCode;
        }

        public void setReOrName(String reOrName) {
            this.reOrName = reOrName;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
