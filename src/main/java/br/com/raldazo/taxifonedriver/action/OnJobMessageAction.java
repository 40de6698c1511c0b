/*
 * Turns a job message from the server into a stored job and opens it on the home screen. execute
 * looks the job up by its qru; it creates a new one only when none is stored, then copies every
 * field of the body onto it and saves it. The job's passenger rows are then deleted and written
 * again from the message. Last, it keeps the message's hide-values flag in a static field and
 * starts HomeActivity with the qru, which opens the ride.
 */
package br.com.raldazo.taxifonedriver.action;

import android.content.Context;
import android.util.Log;

import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.entity.JobPassenger;
import br.com.raldazo.taxifonedriver.message.JobMessage;
import br.com.raldazo.taxifonedriver.message.JobMessagePassenger;
import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.util.DoubleUtil;

import java.util.List;

/**
 * Handles a job sent by the server: stores the job and its passengers and opens it on the home
 * screen. The job is stored as accepted ("Aceita"), since the message carries no status and there
 * is no accept step.
 */
public class OnJobMessageAction implements MessageAction {

    private static final String TAG = "OnJobMessageAction";

    /**
     * Status of a job received in a JobMessage.
     */
    private static final String STATUS_ACCEPTED = "Aceita";

    /**
     * Whether the screens hide the values of the last job received. Not stored with the job.
     */
    public static boolean hideValues = false;

    @Override
    public void execute(Message message, Context context) {
        // The cast needs the message to be a JobMessage; any other Message type throws
        // ClassCastException here.
        JobMessage.JobMessageBody body = ((JobMessage) message).getBody();
        String qru = body.getQru();

        // A job sent again with the same qru is updated in place and keeps its status.
        Job job = Job.findByQru(qru);
        // Status and creation date are set only here, on a new job, so a job sent again keeps the
        // status and date it already had.
        if (job == null) {
            job = new Job();
            job.setQru(qru);
            job.setStatus(STATUS_ACCEPTED);
            // The creation time is the server's date as kept by Preferences, not the device clock.
            job.setCreatedAt(Preferences.getInstance(context).getServerDate());
        }

        // The data is copied before save so the stored row holds it; the passengers are saved
        // after the job, under the same qru.
        copyJobData(body, job);
        job.save();

        savePassengers(qru, body.getPassengers());

        // One static value for the whole process, overwritten by each job received, so it always
        // belongs to the last job.
        hideValues = body.getHideValues();

        Log.d(TAG, "job " + qru + " recebido");

        // showJobIntent adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, so this
        // start also works from a service context.
        context.startActivity(HomeActivity.showJobIntent(qru, context));
    }

    private void copyJobData(JobMessage.JobMessageBody body, Job job) {
        job.setType(body.getType());
        job.setQruMessage(body.getQruMessage());
        job.setTitle(body.getTitle());
        job.setClient(body.getClient());
        job.setObservation(body.getObservation());
        job.setVoucher(body.getVoucher());
        job.setScanVoucher(body.isScanVoucher());

        job.setPaymentType(body.getPaymentType());
        job.setCcNumber(body.getCcNumber());
        job.setCcCode(body.getCcCode());
        job.setCcCodeName(body.getCcCodeName());
        // Goes through toBoolean, so an absent flag stays null rather than turning false.
        job.setCcAtive(toBoolean(body.getCcAtive()));
        job.setPaymentField1(body.getPaymentField1());
        job.setPaymentField2(body.getPaymentField2());
        job.setPaymentField3(body.getPaymentField3());
        job.setPaymentField4(body.getPaymentField4());
        job.setPaymentField4Value(body.getPaymentField4Value());
        job.setShowPaymentOnJobOffer(body.isShowPaymentOnJobOffer());

        // Discounts and taximeter costs come as text.
        job.setDiscountValue(DoubleUtil.toDouble(body.getDiscountValue(), null));
        job.setDiscountPercent(DoubleUtil.toDouble(body.getDiscountPercent(), null));
        job.setDiscountValue2(DoubleUtil.toDouble(body.getDiscountValue2(), null));
        job.setDiscountValue2Label(body.getDiscountValue2Label());
        job.setCostOnStart(DoubleUtil.toDouble(body.getCostOnStart(), null));
        job.setCostPerKmFlag1(DoubleUtil.toDouble(body.getCostPerKmFlag1(), null));
        job.setCostPerKmFlag2(DoubleUtil.toDouble(body.getCostPerKmFlag2(), null));
        job.setCostSlowSpeed(DoubleUtil.toDouble(body.getCostSlowSpeed(), null));
        job.setStoppedTimeCounterPrice(body.getStoppedTimeCounterPrice());

        job.setMinPrice(body.getMinPrice());
        job.setMinPriceWithDiscount(body.getMinPriceWithDiscount());
        job.setPricePerKm(body.getPricePerKm());
        job.setBlockEditCost(body.isBlockEditCost());
        // A fixed price is kept as the job's price, as OnJobUpdateMessageAction does.
        if (body.getFixedPrice() != null) {
            // When the body has no fixed price neither field is touched, so a job updated in place
            // keeps the fixed price and price it had.
            job.setFixedPrice(true);
            job.setPrice(body.getFixedPrice());
        }

        job.setAskReStart(body.isAskReStart());
        job.setAskPwdStart(body.isAskPwdStart());
        job.setAskReFinish(body.isAskReFinish());
        job.setAskPwdFinish(body.isAskPwdFinish());
        job.setAskKmStart(body.isAskKmStart());
        job.setAskKmFinish(body.isAskKmFinish());
        // Boolean.TRUE.equals turns a null from the body into false, so these flags are never null
        // on the job.
        job.setKmHasDecimals(Boolean.TRUE.equals(body.isKmHasDecimals()));
        job.setAskForecast(body.isAskForecast());
        job.setAskDriverRating(body.isAskDriverRating());
        job.setAskOriginBeforeStart(Boolean.TRUE.equals(body.isAskOriginBeforeStart()));

        job.setFlagTaximeterActive(body.isFlagTaximeterActive());
        job.setTaximeterVersion(body.getTaximeterVersion());
        job.setShowJobTaximeter(body.isShowJobTaximeter());
        job.setShowTaximeterPrice(Boolean.TRUE.equals(body.getShowTaximeterPrice()));
        job.setShowTaximeterDistance(Boolean.TRUE.equals(body.getShowTaximeterDistance()));

        job.setShowDestination(body.getShowDestination());
        job.setShowDestinationAfterPrev(Boolean.TRUE.equals(body.getShowDestinationAfterPrev()));
        job.setShowNotRate(Boolean.TRUE.equals(body.getShowNotRate()));
        job.setShowFinishPrice(Boolean.TRUE.equals(body.getShowFinishPrice()));
        job.setEtaLabel(body.getLabelETA());
        job.setNavigateOriginType(body.getNavigateOriginType());
        job.setNavigateDestType(body.getNavigateDestType());

        List<JobMessagePassenger> passengers = body.getPassengers();
        if (passengers != null && !passengers.isEmpty()) {
            // Only the first passenger's name is kept on the job; with no passengers the name
            // stays as it was.
            job.setPassengerName(passengers.get(0).getName());
        }
    }

    /**
     * Replaces the job's stored passengers by the ones received.
     */
    private void savePassengers(String qru, List<JobMessagePassenger> passengers) {
        // The stored rows are deleted first even when the message has no passenger list, so a null
        // list leaves the job with no passengers.
        List<JobPassenger> storedPassengers = JobPassenger.findAllByQruOrderByPassengerId(qru);
        if (storedPassengers != null) {
            for (JobPassenger storedPassenger : storedPassengers) {
                storedPassenger.delete();
            }
        }

        if (passengers == null) {
            return;
        }

        for (JobMessagePassenger passenger : passengers) {
            JobPassenger jobPassenger = new JobPassenger();
            // Every row is new and gets the job's qru; the message carries no row to update.
            JobPassenger.copyPassengerDataFromJobMessagePassenger(passenger, jobPassenger);
            jobPassenger.setQru(qru);
            jobPassenger.save();
        }
    }

    /**
     * The card flag comes as text: "true" or "1" is true, other text false, none null.
     */
    private static Boolean toBoolean(String value) {
        if (value == null) {
            return null;
        }
        // Examples: "TRUE" and "true" give true, "1" gives true, "0", "yes" and "" give false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
