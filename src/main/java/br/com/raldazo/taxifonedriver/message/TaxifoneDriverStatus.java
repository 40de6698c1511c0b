/*
 * Defines the driver status strings exchanged with the server and the rules around them: which
 * strings count as valid, which changes the driver may request from a given status, and how a
 * status change is saved. Most checks match by prefix with startsWith, so suffixed values such as
 * L_AZUL ("NO PA 501") are treated as AT_PA, while getLabel matches exactly. change reads the
 * previous status from Preferences before overwriting it, clears pending messages on most
 * transitions, and then stores the new status, its description and the current job QRU together.
 */
package br.com.raldazo.taxifonedriver.message;

import android.content.Context;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.action.OnPendenciesMessageAction;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaxifoneDriverStatus {

    public static final String OUT_OF_SERVICE = "FORA DE SERVICO";
    public static final String START_JORNEY = "INICIO DE JORNADA";
    public static final String FREE = "LIVRE";
    public static final String BUSY = "OCUPADO";
    public static final String RUNNING = "EM CORRIDA";
    public static final String AT_PA = "NO PA";
    /**
     * Differs from AT_PA only by the underscore, so neither matches the other's prefix.
     */
    public static final String AT_PA_NUMBER = "NO_PA";
    public static final String NOTES_PA = "ANOTA PA";
    public static final String END_JORNEY = "FIM DE JORNADA";
    public static final String L_AZUL = "NO PA 501";
    public static final String L_AMARELA = "NO PA 500";

    public static final String NO_CONNECTION = "SEM CONEXÃO";

    /**
     * Returns a new mutable list on each call; L_AZUL, L_AMARELA and NO_CONNECTION are not in it.
     */
    public static List<String> list() {
        return new ArrayList<>(Arrays.asList(OUT_OF_SERVICE,START_JORNEY, FREE, BUSY, RUNNING, AT_PA,AT_PA_NUMBER,NOTES_PA, END_JORNEY));
    }

    /**
     * Accepts any status that starts with a listed value, e.g. "NO PA 501" is valid through AT_PA;
     * NO_CONNECTION and an empty string are rejected, and a null status throws
     * NullPointerException.
     */
    public static boolean isValid(String status){
        boolean valid = false;
        for (String validStatus : TaxifoneDriverStatus.list()) {
            if(status.startsWith(validStatus)){
                valid = true;
                break;
            }
        }
        return valid;
    }

    public static List<String> statusDriverCanRequestChangeTo() {
        return new ArrayList<>(Arrays.asList(FREE, BUSY, START_JORNEY, END_JORNEY,NOTES_PA));
    }

    public static List<String> freeStatusList() {
        return new ArrayList<>(Arrays.asList(START_JORNEY,FREE));
    }

    /**
     * Branches are tested in order by prefix, and a status that matches none yields an empty list.
     * Example: FREE gives the defaults minus FREE, i.e. BUSY and END_JORNEY, while any AT_PA
     * status, including "NO PA 500", gives all three defaults.
     */
    public static List<String> statusDriverCanRequestChangeTo(String status) {

        List<String> list = new ArrayList<>();

        // Fixed-size list that is only copied into the mutable one and never changed itself.
        List<String> defaultAvailableOptions = Arrays.asList(FREE, BUSY, END_JORNEY);

        if (status.startsWith(OUT_OF_SERVICE)) {
            list.add(START_JORNEY);
        } else if (status.startsWith(START_JORNEY)) {
            //não faz nada
        } else if (status.startsWith(FREE)) {
            list.addAll(defaultAvailableOptions);
            list.remove(FREE);
        } else if (status.startsWith(BUSY)) {
            list.add(FREE);
            list.add(END_JORNEY);
        } else if (status.startsWith(RUNNING)) {
            list.add(FREE);
            list.add(END_JORNEY);
        } else if (status.startsWith(AT_PA)) {
            list.addAll(defaultAvailableOptions);
        } else if (status.startsWith(AT_PA_NUMBER)) {
            //não faz nada
        } else if (status.startsWith(NOTES_PA)) {
            //não faz nada
        } else if (status.startsWith(END_JORNEY)) {
            //não faz nada
        }
        return list;
    }

    public static void change(String status, String qru, Context context) {
        change(status,null,qru,context);
    }

    /**
     * The previous status has to be read before setTaxifoneDriverStatus overwrites it. The QRU is
     * kept only when status equals RUNNING exactly; the description is stored as given, so the
     * three-argument overload clears it with null.
     */
    public static void change(String status, String prefTaxifoneDriverStatusDescription, String qru,
                              Context context) {
        Preferences pref = Preferences.getInstance(context);

        String lastStatus = pref.getTaxifoneDriverStatus();
        boolean clear = shouldClearPendencies(lastStatus, status);

        if (clear) {
            OnPendenciesMessageAction.clearPendencies(context);
        }
        pref.setTaxifoneDriverStatus(status);
        pref.setPrefTaxifoneDriverStatusDescription(prefTaxifoneDriverStatusDescription);
        pref.setCurrentJobQru(status.equals(TaxifoneDriverStatus.RUNNING) ? qru : null);

    }

    /**
     * Returns false when either status is null, for a move from FREE to a PA status, and for moves
     * out of a PA status to another PA status or to FREE. So FREE to "NO PA 501" keeps pendencies,
     * while BUSY to FREE clears them. FREE must match exactly, AT_PA only by prefix.
     */
    public static boolean shouldClearPendencies(String lastStatus, String status) {
        return lastStatus != null && status != null
                && !(lastStatus.equals(FREE) && status.startsWith(AT_PA))
                && !(lastStatus.startsWith(AT_PA) && status.startsWith(AT_PA))
                && !(lastStatus.startsWith(AT_PA) && status.equals(FREE));
    }

    /**
     * Reads the QRU from the message body only for RUNNING and stores no description.
     */
    public static void change(StatusMessage messageStatus, Context context) {
        String status = messageStatus.getBody().getStatus();
        String qru = status.equals(TaxifoneDriverStatus.RUNNING) ? messageStatus.getBody().getQru() : null;
        change(status,qru, context);
    }

    /**
     * NO_CONNECTION is only reported here and never stored, so the saved status is still there
     * when the connection returns.
     */
    public static String getCurrentConsideringNoConnection() {
        return TaxifoneDriverApplication.getInstance().isDisconnected() ? TaxifoneDriverStatus.NO_CONNECTION : Preferences.getInstance().getTaxifoneDriverStatus();
    }

    public static String getCurrentDescriptionConsideringNoConnection() {
        return TaxifoneDriverApplication.getInstance().isDisconnected() ? "" : Preferences.getInstance().getPrefTaxifoneDriverStatusDescription();
    }

    /**
     * Uses exact matches only, so a suffixed status such as L_AZUL falls through and is returned
     * unchanged; a value that StringUtil.isNotNullOrEmpty rejects becomes an empty string.
     */
    public static String getLabel(String status, Context context){
        if(OUT_OF_SERVICE.equals(status))
            return context.getString(R.string.status_out_of_service);
        if(START_JORNEY.equals(status))
            return context.getString(R.string.status_start_journey);
        if(FREE.equals(status))
            return context.getString(R.string.status_free);
        if(BUSY.equals(status))
            return context.getString(R.string.status_busy);
        if(RUNNING.equals(status))
            return context.getString(R.string.status_running);
        if(AT_PA.equals(status))
            return context.getString(R.string.status_at_pa);
        if(AT_PA_NUMBER.equals(status))
            return context.getString(R.string.status_at_pa_number);
        if(NOTES_PA.equals(status))
            return context.getString(R.string.status_notes_pa);
        if(END_JORNEY.equals(status))
            return context.getString(R.string.status_end_journey);

        return !StringUtil.isNotNullOrEmpty(status) ? "": status;

    }

}
