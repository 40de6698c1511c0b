/*
 * Adapts JobActivity.DecimalMaskValueChangeListener to JobActivity.onPriceValueChanged. The views
 * are fixed at construction, and each numeric value the mask reports is forwarded together with
 * them, so the activity can recompute the dependent fields and labels.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.widget.EditText;
import android.widget.TextView;

public final class PriceMaskValueChangeListener implements JobActivity.DecimalMaskValueChangeListener {
   public final JobActivity activity;
   public final EditText firstEditText;
   public final EditText secondEditText;
   public final EditText thirdEditText;
   public final EditText fourthEditText;
   public final EditText fifthEditText;
   public final TextView firstTextView;
   public final TextView secondTextView;
   public final TextView thirdTextView;

   public PriceMaskValueChangeListener(JobActivity activity, EditText firstEditText, EditText secondEditText, EditText thirdEditText, EditText fourthEditText, EditText fifthEditText, TextView firstTextView, TextView secondTextView, TextView thirdTextView) {
      this.activity = activity;
      this.firstEditText = firstEditText;
      this.secondEditText = secondEditText;
      this.thirdEditText = thirdEditText;
      this.fourthEditText = fourthEditText;
      this.fifthEditText = fifthEditText;
      this.firstTextView = firstTextView;
      this.secondTextView = secondTextView;
      this.thirdTextView = thirdTextView;
   }

   @Override
   public final void execute(double value) {
      this.activity.onPriceValueChanged(this.firstEditText, this.secondEditText, this.thirdEditText, this.fourthEditText, this.fifthEditText, this.firstTextView, this.secondTextView, this.thirdTextView, value);
   }
}
