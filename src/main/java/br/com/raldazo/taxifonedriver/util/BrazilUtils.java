package br.com.raldazo.taxifonedriver.util;

/**
 * Brazilian document checks.
 */
public class BrazilUtils {

    /**
     * True for a valid CPF: 11 digits (dots, dash and any other non-digit are ignored, so
     * "123.456.789-09" is accepted), not all the same digit, and both check digits right.
     */
    public static boolean isCPF(String cpf) {
        if (cpf == null) {
            return false;
        }
        String digits = cpf.replaceAll("\\D", "");
        if (digits.length() != 11 || digits.chars().distinct().count() == 1) {
            return false;
        }
        return checkDigit(digits, 9) == digits.charAt(9) - '0'
                && checkDigit(digits, 10) == digits.charAt(10) - '0';
    }

    /**
     * The check digit following the first length digits: weights length+1 down to 2, sum mod 11,
     * a remainder below 2 gives 0, otherwise 11 minus the remainder.
     */
    private static int checkDigit(String digits, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (digits.charAt(i) - '0') * (length + 1 - i);
        }
        int remainder = sum % 11;
        return remainder < 2 ? 0 : 11 - remainder;
    }
}
