/*
 * Shows one passenger's addresses and times from a JobPassenger passed in the fragment arguments,
 * together with the Job found by the passenger's qru. The ride screen calls showPassenger to
 * reload the passenger from the database and redraw it. render fills the views only once
 * onCreateView has looked them up; before that, showPassenger just stores the new data. Whether
 * the destination appears depends on the ride's status and its showDestination setting.
 */
package br.com.raldazo.taxifonedriver.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.entity.JobPassenger;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One passenger of a ride with several passengers: a page of the ride screen's tabs. It shows the
 * name, origin, reference, destination and the embark and disembark times.
 */
public class JobPassengerFragment extends Fragment {

    private static final String TAG = "JobPassengerFragment";

    /**
     * Argument key under which newInstance stores the serialized passenger.
     */
    private static final String ARG_PASSENGER = "ARG_PASSENGER";

    /**
     * Starts as the copy from the arguments; showPassenger replaces it with the stored row when
     * one is found.
     */
    private JobPassenger jobPassenger;
    /**
     * Either given by showPassenger or, if that has not happened before the view is built, loaded
     * by the passenger's qru in onCreateView.
     */
    private Job job;

    private TextView nameLabelTextView;
    private TextView nameTextView;
    private TextView originTextView;
    private LinearLayout referenceLayout;
    private TextView referenceTextView;
    private LinearLayout destinationLayout;
    private TextView destinationTextView;
    private LinearLayout embarkedAtLayout;
    private TextView embarkedAtTextView;
    private LinearLayout disembarkedAtLayout;
    private TextView disembarkedAtTextView;

    /**
     * The passenger travels through the arguments Bundle rather than a field, so the framework
     * hands it back after the fragment is recreated.
     */
    public static JobPassengerFragment newInstance(JobPassenger jobPassenger) {
        JobPassengerFragment fragment = new JobPassengerFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_PASSENGER, jobPassenger);
        fragment.setArguments(arguments);
        return fragment;
    }

    public JobPassengerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            jobPassenger = (JobPassenger) getArguments().getSerializable(ARG_PASSENGER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.job_passenger_fragment, container, false);

        nameLabelTextView = root.findViewById(R.id.nameLabelTextView);
        nameTextView = root.findViewById(R.id.nameTextView);
        originTextView = root.findViewById(R.id.originTextView);
        referenceLayout = root.findViewById(R.id.referenceLayout);
        referenceTextView = root.findViewById(R.id.referenceTextView);
        destinationLayout = root.findViewById(R.id.destinationLayout);
        destinationTextView = root.findViewById(R.id.destinationTextView);
        embarkedAtLayout = root.findViewById(R.id.embarkedAtLayout);
        embarkedAtTextView = root.findViewById(R.id.embarkedAtTextView);
        disembarkedAtLayout = root.findViewById(R.id.disembarkedAtLayout);
        disembarkedAtTextView = root.findViewById(R.id.disembarkedAtTextView);

        // The label text comes from the preferences, with a colon added, so the word used for
        // "passenger" is configurable.
        nameLabelTextView.setText(Preferences.getInstance(getContext()).getJobPassengerLabel() + ":");

        // A job already set by an earlier showPassenger call is kept; the database is queried only
        // when none is known yet.
        if (jobPassenger != null && job == null) {
            job = Job.findByQru(jobPassenger.getQru());
        }
        render();

        return root;
    }

    /**
     * Shows the passenger again as stored now (embark and disembark change it) for the ride's
     * current status.
     */
    public void showPassenger(Job job) {
        this.job = job;
        if (jobPassenger != null) {
            // The stored row is matched by qru plus passengerId; if it is not found, the current
            // copy is kept rather than cleared.
            JobPassenger stored = JobPassenger.findByQruAndPassengerId(jobPassenger.getQru(), jobPassenger.getPassengerId());
            if (stored != null) {
                jobPassenger = stored;
            }
        }
        // Before onCreateView the view fields are still null, so drawing waits; onCreateView calls
        // render with the data stored here.
        if (getView() != null) {
            render();
        }
    }

    private void render() {
        // Without arguments there is no passenger, and the layout keeps its default texts.
        if (jobPassenger == null) {
            return;
        }

        nameTextView.setText(StringUtil.notEmptyOrElse(jobPassenger.getName(), ""));
        originTextView.setText(StringUtil.notEmptyOrElse(jobPassenger.getAddressOrigin(), ""));

        String reference = jobPassenger.getAddressOriginReference();
        referenceTextView.setText(StringUtil.notEmptyOrElse(reference, ""));
        // An empty or null reference hides its whole row, not just the text.
        referenceLayout.setVisibility(StringUtil.isNullOrEmpty(reference) ? View.GONE : View.VISIBLE);

        String destination = jobPassenger.getAddressDestination();
        destinationTextView.setText(StringUtil.notEmptyOrElse(destination, ""));
        // The row is visible only when the destination is non-empty and the status rule allows it;
        // for example, status "Previsao" with "AfterStart" hides it until the ride reaches
        // "Iniciada".
        destinationLayout.setVisibility(!StringUtil.isNullOrEmpty(destination) && isDestinationShown() ? View.VISIBLE : View.GONE);

        showDate(embarkedAtLayout, embarkedAtTextView, jobPassenger.getEmbarkedAt());
        showDate(disembarkedAtLayout, disembarkedAtTextView, jobPassenger.getDisembarkedAt());
    }

    /**
     * The ride screen's rule: the destination is shown after reception ("AfterReceive"), after the
     * forecast ("AfterPrev", from Previsao on) or after the start ("AfterStart", from Iniciada on);
     * a cancelled or finished ride, or one seen read-only, always shows it.
     */
    private boolean isDestinationShown() {
        // With no job or no status known, the destination is shown rather than hidden.
        if (job == null || job.getStatus() == null) {
            return true;
        }
        String showDestination = job.getShowDestination();
        switch (job.getStatus()) {
            case "Aceita":
                return "AfterReceive".equals(showDestination);
            case "Previsao":
            case "No Local":
                return "AfterReceive".equals(showDestination) || "AfterPrev".equals(showDestination);
            case "Iniciada":
                return "AfterReceive".equals(showDestination) || "AfterPrev".equals(showDestination)
                        || "AfterStart".equals(showDestination);
            // Any status other than the three listed (finished, cancelled or unknown) shows the
            // destination regardless of the setting.
            default:
                return true;
        }
    }

    /**
     * A null date hides the row; otherwise the date is formatted as day/month hour:minute in the
     * device's default time zone, for example 05/03 14:07.
     */
    private void showDate(LinearLayout layout, TextView textView, Date date) {
        if (date == null) {
            layout.setVisibility(View.GONE);
        } else {
            textView.setText(new SimpleDateFormat("dd/MM HH:mm").format(date));
            layout.setVisibility(View.VISIBLE);
        }
    }
}
