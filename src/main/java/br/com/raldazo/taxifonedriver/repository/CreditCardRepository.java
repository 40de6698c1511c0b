package br.com.raldazo.taxifonedriver.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.raldazo.taxifonedriver.entity.CreditCardValues;
import br.com.raldazo.taxifonedriver.service.Preferences;

/**
 * The driver's cards kept on the device, as a JSON array in the preference creditCardListPref.
 */
public class CreditCardRepository {

    private static final String PREF_CREDIT_CARD_LIST = "creditCardListPref";

    /**
     * The stored cards in the order they were added (an empty list when none).
     */
    public List<CreditCardValues> list() {
        CreditCardValues[] creditCards = Preferences.getInstance().getObject(PREF_CREDIT_CARD_LIST, CreditCardValues[].class);
        return creditCards == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(creditCards));
    }

    /**
     * Adds the card, or replaces the stored one with the same number and expiration.
     */
    public void save(CreditCardValues creditCard) {
        List<CreditCardValues> creditCards = list();
        int index = creditCards.indexOf(creditCard);
        if (index >= 0) {
            creditCards.set(index, creditCard);
        } else {
            creditCards.add(creditCard);
        }
        Preferences.getInstance().putObject(PREF_CREDIT_CARD_LIST, creditCards);
    }
}
