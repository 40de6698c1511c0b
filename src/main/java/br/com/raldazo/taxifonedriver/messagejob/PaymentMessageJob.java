/*
 * Job that builds a PaymentMessage from a transaction id, an option and a card, and expects a
 * PaymentMessage back as its answer. The answer counts as success only when it has a body whose
 * success flag is set. onResultSuccess does nothing, so the outcome reaches the caller only
 * through the job's result.
 */
package br.com.raldazo.taxifonedriver.messagejob;

import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.entity.CreditCardValues;
import br.com.raldazo.taxifonedriver.message.PaymentMessage;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;

/**
 * Pays with a credit card and waits for the server's PaymentMessage with the result. An answer
 * without success is a response fail.
 */
public class PaymentMessageJob extends MessageJob<PaymentMessage, PaymentMessage.Body, PaymentMessage> {

    public static final String JOB_TYPE = "PaymentMessageJob";

    /**
     * Held until start() passes them to MessageBuilder.
     */
    private Long transactionId;
    private String option;
    private CreditCardValues card;

    public PaymentMessageJob(Long transactionId, String option, CreditCardValues card) {
        this.transactionId = transactionId;
        this.option = option;
        this.card = card;
    }

    @Override
    public void start() {
        MessageBuilder builder = new MessageBuilder(TaxifoneDriverApplication.getContext());
        this.message = builder.createPaymentMessage(transactionId, option, card);
    }

    @Override
    public String getJobType() {
        return JOB_TYPE;
    }

    @Override
    public boolean isResponseSuccess(PaymentMessage responseMessage) {
        // Unlike the login job, a missing body counts as failure here.
        return responseMessage.getBody() != null && responseMessage.getBody().success;
    }

    @Override
    public void onResultSuccess() {

    }
}
