/*
 * A message job that builds a payment options message when it is started, using MessageBuilder
 * with the application context plus the payment type and current km given to the constructor, and
 * stores the result in the message field inherited from MessageJob.
 */
package br.com.raldazo.taxifonedriver.messagejob;

import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.message.PaymentOptionsMessage;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;

public class PaymentOptionsMessageJob extends MessageJob<PaymentOptionsMessage, PaymentOptionsMessage.Body, PaymentOptionsMessage> {

    /**
     * Returned by getJobType to identify this kind of job.
     */
    public static final String JOB_TYPE = "PaymentOptionsMessageJob";

    private String type;
    private Integer currentKm;
    private Integer KmTotal;
    private Double EscolherValor;

    public PaymentOptionsMessageJob(String type,  Integer currentKm, Integer KmTotal, Double EscolherValor) {
        this.type = type;
        this.currentKm = currentKm;
        this.KmTotal = KmTotal;
        this.EscolherValor = EscolherValor;
    }

    @Override
    public void start() {

        MessageBuilder builder = new MessageBuilder(TaxifoneDriverApplication.getContext());
        // The message is created here rather than in the constructor, so nothing is built until
        // start is called.
        this.message = builder.createPaymentOptionsMessage(this.type, this.currentKm);
    }

    @Override
    public String getJobType() {
        return JOB_TYPE;
    }

    @Override
    public void onResultSuccess() {

    }
}
