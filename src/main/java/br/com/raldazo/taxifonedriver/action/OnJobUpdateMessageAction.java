/*
 * Applies a job update from the server to the locally stored job whose qru matches the message,
 * and ignores messages for unknown jobs. The message is handled as a response (one carrying an
 * origin id) or as a server-initiated change. Responses may only update distance, status and
 * voucher, and are handed to the foreground screen through EventBus. Server-initiated changes
 * rewrite job fields, passengers and destination, gather change notices in a shared StringBuilder,
 * and then open screens with sound. Both paths end by recomputing the location sending interval
 * from the newly stored status.
 */
package br.com.raldazo.taxifonedriver.action;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.activity.JobActivity;
import br.com.raldazo.taxifonedriver.androidservice.SoundService;
import br.com.raldazo.taxifonedriver.androidservice.TaxifoneLocationService;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.entity.JobPassenger;
import br.com.raldazo.taxifonedriver.event.MessageEvent;
import br.com.raldazo.taxifonedriver.message.JobUpdateMessage;
import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.service.NotificationService;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.util.AppUtil;
import br.com.raldazo.taxifonedriver.util.DeviceUtil;
import br.com.raldazo.taxifonedriver.util.DoubleUtil;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OnJobUpdateMessageAction implements MessageAction {

    private static final String TAG = OnJobUpdateMessageAction.class.getSimpleName();

    @Override
    public void execute(Message message, Context context) {
        // The cast requires every message routed here to be a JobUpdateMessage; any other type
        // throws ClassCastException.
        JobUpdateMessage jobUpdateMessage = (JobUpdateMessage) message;

        String qru = jobUpdateMessage.getBody().getQru();
        // When no stored job has this qru, nothing below runs, so the message is dropped without a
        // notification change or save.
        Job job = Job.findByQru(qru);

        if (job != null) {

            NotificationService notificationService = new NotificationService(context);
            // The job notification is hidden before branching, so both responses and
            // server-initiated updates clear it.
            notificationService.hideNotification(NotificationService.NOTIFICATION_ID_JOB);

            if (isResponseMessage(message)) {
                processResponseMessage(jobUpdateMessage, job, context);
            } else {
                processMessage(jobUpdateMessage, job, context);
            }
        }
    }

    private boolean isResponseMessage(Message message) {
        // A header with a non-empty origin id marks a reply; a null or empty origin id sends the
        // message to processMessage.
        return !StringUtil.isNullOrEmpty(message.getHeader().getMessageOriginId());
    }

    private void processResponseMessage(JobUpdateMessage message, Job job, Context context) {

        JobUpdateMessage.JobUpdateMessageBody body = message.getBody();

        // The distance is set before the success check, but it is only persisted by the save
        // further down on the success path.
        if (body.getKmTotal() != null) {
            job.setKmTotal(body.getKmTotal());
        }

        Boolean success = message.getBody().getSuccess();

        // Only an explicit false counts as failure; a missing success flag is treated as success
        // and the update is applied.
        if (success != null && !success) {
            // Response message was received with an error.
            if (TaxifoneDriverApplication.isInForeground()) {
                EventBus.getDefault().post(new MessageEvent(message));
            }

            return;
        }

        // A body without a status keeps the job's current status.
        job.setStatus(StringUtil.valueOrElse(body.getStatus(), job.getStatus()));

        if (body.getVoucher() != null) {
            job.setVoucher(body.getVoucher());
        }

        job.save();

        // This runs after the save, so the interval reflects the status just stored.
        TaxifoneLocationService.adjustLocationSendingInterval(context);

        if (TaxifoneDriverApplication.isInForeground()) {
            // This is a response message and the app is open.
            // Send an event to the current activity in foreground handle the event.
            EventBus.getDefault().post(new MessageEvent(message));
        }
    }

    /**
     * Updates properties in my job object from received job update message.
     *
     * @param message job update message from server.
     */
    private void processMessage(JobUpdateMessage message, Job job, Context context) {

        JobUpdateMessage.JobUpdateMessageBody body = message.getBody();
        // Collects the user-facing notices appended by changePaymentType, changeDestination and
        // the fixed price step; they are shown later on the started or changed job screen.
        StringBuilder changeMessageBuider = new StringBuilder();
        // Both values are captured before setStatus below, because later branches compare against
        // the state the job had before this update.
        boolean wasInProgress = job.isInProgress();
        String oldStatus = job.getStatus();
        String newStatus = StringUtil.valueOrElse(body.getStatus(), job.getStatus());

        // The status is only set in memory here; the job is saved later, and only on the finished
        // path or when the job was already in progress.
        job.setStatus(newStatus);
        changePaymentType(job, body, changeMessageBuider);
        changeDestination(job, body, changeMessageBuider);

        if (body.getAskReStart() != null) {
            job.setAskReStart(body.getAskReStart());
        }

        if (body.getAskReFinish() != null) {
            job.setAskReFinish(body.getAskReFinish());
        }

        if (body.getAskPwdStart() != null) {
            job.setAskPwdStart(body.getAskPwdStart());
        }

        if (body.getAskPwdFinish() != null) {
            job.setAskPwdFinish(body.getAskPwdFinish());
        }

        if (body.getVoucher() != null) {
            job.setVoucher(body.getVoucher());
        }

        if (body.getObservation() != null) {
            job.setObservation(body.getObservation());
        }

        // A fixed price marks the job as fixed and replaces its price. Its notice is appended with
        // no separator, so a payment change plus a fixed price yields one run-on text.
        if (body.getFixedPrice() != null) {
            job.setFixedPrice(true);
            job.setPrice(body.getFixedPrice());
            changeMessageBuider.append("Valor da corrida foi alterado!");
        }

        if (body.getKmTotal() != null) {
            job.setKmTotal(body.getKmTotal());
        }

        if (body.getRemovePassenger() != null) {
            // The removed passenger is a 1-based position in the list ordered by passenger id: a
            // value of 2 with three passengers deletes the second one in that order.
            List<JobPassenger> jobPassengers = JobPassenger.findAllByQruOrderByPassengerId(job.getQru());
            int passengerId = body.getRemovePassenger();
            if (passengerId <= jobPassengers.size()) {
                jobPassengers.get(passengerId - 1).delete();
            }
        }

        if (body.getAddPassenger() != null) {
            List<JobPassenger> jobPassengers = JobPassenger.findAllByQruOrderByPassengerId(job.getQru());
            // A passenger is added only when the job already has one to three, so a job never
            // grows past four here.
            if (!jobPassengers.isEmpty() && jobPassengers.size() < 4) {
                JobPassenger newJobPassenger = new JobPassenger();
                newJobPassenger.setQru(job.getQru());
                JobPassenger.copyPassengerDataFromJobMessagePassenger(body.getAddPassenger(), newJobPassenger);
                if (jobPassengers.isEmpty()) {
                    newJobPassenger.setPassengerId("1");
                } else {
                    try {
                        // The new id is the last listed id plus one: ids "1" and "2" give "3". A
                        // non-numeric last id is logged and falls back to "1".
                        int nextId = Integer.valueOf(jobPassengers.get(jobPassengers.size() - 1).getPassengerId()) + 1;
                        newJobPassenger.setPassengerId(String.valueOf(nextId));
                    } catch (Exception e) {
                        Log.e(TAG, "erro inesperado", e);
                        newJobPassenger.setPassengerId("1");
                    }
                }
                newJobPassenger.save();
            }
        }

        // The finished path always saves the job, whether or not it was in progress before.
        if (newStatus.equalsIgnoreCase("Finalizada")) {
            Double price = body.getPrice();
            if (price != null) {
                job.setPrice(price);
            }

            Double discountPrice = body.getDiscountPrice();
            if (discountPrice != null) {
                job.setDiscount(discountPrice);
            }

            Double totalPrice = body.getTotalPrice();
            if (totalPrice != null) {
                job.setTotalPrice(totalPrice);
            }

            // An existing finish time is kept; otherwise the server date held in Preferences is
            // used.
            if (job.getFinishedAt() == null) {
                job.setFinishedAt(Preferences.getInstance(context).getServerDate());
            }

            job.save();

            String currentJobQru = Preferences.getInstance(context).getCurrentJobQru();

            // The finish screen and cash register sound appear only for the job currently being
            // driven, and only on the transition into Finalizada, so a repeated finish update does
            // not replay them. A non-empty body message replaces the default text.
            if (job.getQru().equals(currentJobQru) && !oldStatus.equalsIgnoreCase("Finalizada")) {
                String finishedMessage = "Corrida " + job.getQru() + " finalizada!";
                Intent intent = HomeActivity.showMessageIntent(
                    StringUtil.notEmptyOrElse(body.getMessage(), finishedMessage),
                    R.raw.beep_cash_register, context
                );
                context.startActivity(intent);
            }
        } else {
            // For other statuses the job fields are saved and the driver alerted only when the job
            // was already in progress; passenger and destination changes above were saved on their
            // own.
            if (wasInProgress) {
                job.save();

                // Cancellation does not stop here: because the status is not Iniciada, the branch
                // below also opens the job screen with the change notice.
                if (newStatus.equalsIgnoreCase("Cancelada")) {
                    DeviceUtil.vibrate(context);
                    SoundService.play(R.raw.corrida_cancelada_wave, context);
                    context.startActivity(HomeActivity.showJobIntent(job.getQru(), context));
                }

                if (newStatus.equalsIgnoreCase("Iniciada")) {
                    // This is posted to the UI thread because it starts an activity and clicks the
                    // start button of a ride screen that is open, if one is.
                    AppUtil.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                // With no collected notice the default started text is shown.
                                String message = changeMessageBuider.toString();
                                if (message.isEmpty()) {
                                    message = "Corrida Iniciada.";
                                }
                                context.startActivity(
                                    HomeActivity.showJobWithMessageIntent(job.getQru(), message, R.raw.beep, context)
                                );
                                // performClick runs the start button's own click handler, as if
                                // the driver had tapped it.
                                if (JobActivity.startTripButton != null) {
                                    JobActivity.startTripButton.performClick();
                                }
                            }
                        }
                    );
                } else {
                    // With no collected notice a generic changed text is shown.
                    String changeMessage = changeMessageBuider.toString();
                    if (changeMessage.isEmpty()) {
                        changeMessage = "Corrida alterada.";
                    }
                    context.startActivity(
                        HomeActivity.showJobWithMessageIntent(job.getQru(), changeMessage, R.raw.beep, context)
                    );
                }

            }
        }

        // This runs after the saves above, so the interval follows the status they stored.
        TaxifoneLocationService.adjustLocationSendingInterval(context);
    }

    private void changePaymentType(Job job, JobUpdateMessage.JobUpdateMessageBody body, StringBuilder changeMessageBuider) {

        boolean change = false;

        String paymentType = body.getPaymentType();
        // The payment type is ignored when null or empty, while the card fields below are applied
        // whenever they are non-null, including empty strings.
        if (!StringUtil.isNullOrEmpty(paymentType)) {
            job.setPaymentType(paymentType);
            change = true;
        }

        String ccNumber = body.getCcNumber();
        if (ccNumber != null) {
            job.setCcNumber(ccNumber);
            change = true;
        }

        String ccCode = body.getCcCode();
        if (ccCode != null) {
            job.setCcCode(ccCode);
            change = true;
        }

        Boolean ccAtive = body.getCcAtive();
        if (ccAtive != null) {
            job.setCcAtive(ccAtive);
            change = true;
        }

        // Any of the four fields changing produces a single payment notice for the job.
        if (change) {
            changeMessageBuider.append("Forma de pagamento da corrida ");
            changeMessageBuider.append(job.getQru());
            changeMessageBuider.append(" alterada!");
        }
    }

    private void changeDestination(Job job, JobUpdateMessage.JobUpdateMessageBody body, StringBuilder changeMessageBuider) {

        boolean change = false;

        JobPassenger jobPassenger = null;

        // Only the first passenger in id order, usually the lowest id, receives the destination
        // change.
        List<JobPassenger> jobPassengers = JobPassenger.findAllByQruOrderByPassengerId(job.getQru());
        if (jobPassengers != null && jobPassengers.size() > 0) {
            jobPassenger = jobPassengers.get(0);
        }

        if (jobPassenger != null) {
            String addressDestination = body.getAddressDestination();
            if (!StringUtil.isNullOrEmpty(addressDestination)) {
                jobPassenger.setAddressDestination(addressDestination);
                change = true;
            }

            String latitudeDestination = body.getLatitudeDestination();
            if (!StringUtil.isNullOrEmpty(latitudeDestination)) {
                jobPassenger.setLatitudeDestination(DoubleUtil.toDouble(latitudeDestination, null));
                change = true;
            }

            String longitudeDestination = body.getLongitudeDestination();
            if (!StringUtil.isNullOrEmpty(longitudeDestination)) {
                jobPassenger.setLongitudeDestination(DoubleUtil.toDouble(longitudeDestination, null));
                change = true;
            }

            if (change) {
                changeMessageBuider.append("Destino da corrida ");
                changeMessageBuider.append(job.getQru());
                changeMessageBuider.append(" alterado!");
            }

            // The passenger is saved whenever one exists, even if no destination field changed.
            jobPassenger.save();
        }
    }

}
