/*
 * Fills the taximeter details view for the current job from saved taximeter data and the job's
 * tariffs. start picks the newest saved readings (the snapshot, then the job data, then an empty
 * record), looks the job up by the stored QRU and passes both to show. show writes the tariffs,
 * distances, stopped time and discount rows, then ends with updatePrice. updatePrice applies the
 * job's discounts, compares the result with the job's minimum price and writes the total in red
 * when the minimum applies. The job and the last readings are kept in fields so that
 * showStoppedTime can rerun updatePrice.
 */
package br.com.raldazo.taxifonedriver.feature.taximeterdetails;

import android.content.Context;
import android.graphics.Color;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.action.OnJobMessageAction;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.service.AppThemeService;
import br.com.raldazo.taxifonedriver.service.JobService;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterConfig;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterJobData;
import br.com.raldazo.taxifonedriver.util.DateUtil;
import br.com.raldazo.taxifonedriver.util.IntervalUtil;
import br.com.raldazo.taxifonedriver.util.LocaleUtil;

import com.google.common.base.Preconditions;

import java.util.Date;

public class TaximeterDetailsPresenter implements TaximeterDetailsContract.Presenter {

    private final TaximeterDetailsContract.View view;
    private Job job;
    /**
     * Set only by show and null until then; in that case updatePrice prices a fare of 0.
     */
    private TaximeterJobData lastTaximeterJobData;

    public TaximeterDetailsPresenter(TaximeterDetailsContract.View view) {
        this.view = Preconditions.checkNotNull(view, "view cannot be null!");
        // Registers itself so the view can call start from its onStart.
        this.view.setPresenter(this);
    }


    @Override
    public void start() {
        Preferences preferences = Preferences.getInstance();
        // This local shadows the field, which is set only later, in show.
        TaximeterJobData lastTaximeterJobData = preferences.getTaximeterSnapshot();
        if (lastTaximeterJobData == null) {
            lastTaximeterJobData = preferences.getTaximeterJobData();
        }
        if (lastTaximeterJobData == null) {
            lastTaximeterJobData = new TaximeterJobData();
        }

        String currentJobQru = Preferences.getInstance().getCurrentJobQru();
        // A job must be found, because job is dereferenced next without a null check.
        this.job = Job.findByQru(currentJobQru);
        // Runs before show, so the updatePrice inside showStoppedTime uses the field from the
        // previous start, or a fare of 0 on the first one. show then recomputes the total.
        if (job.showStoppedTimeCounter()) {
            showStoppedTime(job.getStoppedTimeTotalUntil(preferences.getServerDate()));
        }

        TaximeterConfig taximeterConfig = preferences.getTaximeterConfig();

        show(taximeterConfig, lastTaximeterJobData);
    }



    public void show(TaximeterConfig taximeterConfig, TaximeterJobData lastTaximeterJobData) {
        Preferences preferences = Preferences.getInstance();

        // The snapshot is read again and overrides the argument, so the passed readings take
        // effect only when no snapshot is saved.
        TaximeterJobData taximeterSnapshot = preferences.getTaximeterSnapshot();
        if (taximeterSnapshot != null) {
            lastTaximeterJobData = taximeterSnapshot;
        }
        this.lastTaximeterJobData = lastTaximeterJobData;

        // These amounts use String.format with the default locale, while the total uses
        // LocaleUtil.getCurrent(), so their decimal separators may differ.
        view.costOnStartSetText(TaxifoneDriverApplication.getContext().getResources().getString(R.string.RS) + String.format(" %.2f", job.getCostOnStart()));
        view.bandeiradaTextView(TaxifoneDriverApplication.getContext().getResources().getString(R.string.RS) + String.format(" %.2f", job.getCostOnStart()));
        view.bandeira1TextView(TaxifoneDriverApplication.getContext().getResources().getString(R.string.RS) + String.format(" %.2f", job.getCostPerKmFlag1()));
        view.bandeira2TextView(TaxifoneDriverApplication.getContext().getResources().getString(R.string.RS) + String.format(" %.2f", job.getCostPerKmFlag2()));
        view.valorminimoTextView(TaxifoneDriverApplication.getContext().getResources().getString(R.string.RS) + String.format(" %.2f", job.getMinPrice()));

        // When the counter is shown, start has already written the stopped time from the server
        // date; otherwise the saved total is shown as a duration.
        if(!job.showStoppedTimeCounter()){
            view.totalStoppedTimeSetText(DateUtil.formatDuration(new Date(lastTaximeterJobData.getTotalStoppedTime())));
        }

        view.totalDistanceFlag1SetText(String.format("%.2f KM", lastTaximeterJobData.getTotalDistanceFlag1Rounded()));
        view.totalDistanceFlag2SetText(String.format("%.2f KM", lastTaximeterJobData.getTotalDistanceFlag2Rounded()));

        boolean discountApplied = job.hasDiscount();
        if (discountApplied) {
            // A percent takes precedence over a fixed value, so a percent of 10 shows "10.00%". If
            // both are null or zero, the discount row is left as it was while the gross row is
            // still shown.
            if (job.getDiscountPercent() != null && job.getDiscountPercent().doubleValue() != 0) {
                view.discountShow(String.format("%.2f%%", job.getDiscountPercent()), true);
            } else if (job.getDiscountValue() != null && job.getDiscountValue().doubleValue() != 0) {
                view.discountShow(TaxifoneDriverApplication.getContext().getResources().getString(R.string.RS)+String.format(" %.2f", job.getDiscountValue()), true);
            }
            // Gross cost is the rounded total before discounts; the final total comes from
            // updatePrice.
            view.grossCostShow(TaxifoneDriverApplication.getContext().getResources().getString(R.string.RS)+String.format(" %.2f", lastTaximeterJobData.getTotalCostRounded()), true);
        } else {
            view.discountShow(null, false);
            view.grossCostShow(null, false);
        }
        updatePrice();
    }

    public void updatePrice() {
        // Uses the unrounded total, unlike the gross-cost row.
        double fareTotalPrice = lastTaximeterJobData != null ? lastTaximeterJobData.getTotalCost() : 0;

        double newFareTotalPrice = JobService.calculatePriceTotalWithDiscounts(job, fareTotalPrice);

        Context context = TaxifoneDriverApplication.getContext();
        final int color = AppThemeService.isAppThemeLight(context)
                ? R.color.colorPrimary
                : R.color.colorWarningLight;

        // showIfHasMinimumPrice is always true from here, so a fare below the minimum shows the
        // minimum. getColor turns the theme's colour resource into a colour value.
        setTotalPriceTextAndColor(newFareTotalPrice, JobService.getMinPrice(job, newFareTotalPrice), true, context.getResources().getColor(color));
    }

    public void showStoppedTime(long intervalTime) {
        view.totalStoppedTimeSetText(IntervalUtil.formatMillis(intervalTime));
        updatePrice();
    }

    private void setTotalPriceTextAndColor(double fareTotalPrice, Double minimumPrice, boolean showIfHasMinimumPrice, Integer defaultColor) {
        // The total is not written when OnJobMessageAction.hideValues is true. The total field
        // then keeps its previous text and colour.
        if (OnJobMessageAction.hideValues) {
            return;
        }

        String label;
        int color;
        // For example, a fare of 8.40 with a minimum of 12.00 gives red and a label with 12.00,
        // while a null minimum or a fare of 15.00 gives the default colour and 15.00. A fare equal
        // to the minimum is not below it.
        if (minimumPrice != null && fareTotalPrice < minimumPrice) {
            color = Color.parseColor("#FF0000");
            label = showIfHasMinimumPrice
                    ? String.format(LocaleUtil.getCurrent(), TaxifoneDriverApplication.getContext().getResources().getString(R.string.RS)+" %.2f", minimumPrice)
                    : String.format(LocaleUtil.getCurrent(), TaxifoneDriverApplication.getContext().getResources().getString(R.string.RS)+" %.2f", fareTotalPrice);
        } else {
            color = defaultColor == null ? Color.parseColor("#000000") : defaultColor;
            label = String.format(LocaleUtil.getCurrent(), TaxifoneDriverApplication.getContext().getResources().getString(R.string.RS)+" %.2f", fareTotalPrice);
        }

        view.totalCostShow(label, color);
    }

}
