/*
 * Bundles everything a price dialog button needs into one object so the dialog can call back into
 * JobActivity. On click it passes the captured values, plus the dialog and the pressed button, to
 * JobActivity.onPriceDialogClick.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicReference;

public final class PriceDialogClickListener implements DialogInterface.OnClickListener {
   public final JobActivity activity;
   public final AtomicReference reference;
   public final EditText firstEditText;
   /**
    * Captured as a primitive when the listener is built, so the callback sees the price from
    * dialog creation even if it changes later.
    */
   public final double price;
   public final EditText secondEditText;
   public final EditText thirdEditText;
   public final EditText fourthEditText;
   public final EditText fifthEditText;
   public final EditText sixthEditText;
   public final CheckBox checkBox;
   public final EditText seventhEditText;
   public final View view;
   public final String label;

   /**
    * The parameter order differs from the field order and matches the argument order of
    * onPriceDialogClick, with view before the first field and label before checkBox, so keep the
    * two aligned when adding or moving arguments.
    */
   public PriceDialogClickListener(JobActivity activity, AtomicReference reference, View view, EditText firstEditText, double price, EditText secondEditText, EditText thirdEditText, EditText fourthEditText, EditText fifthEditText, EditText sixthEditText, String label, CheckBox checkBox, EditText seventhEditText) {
      this.activity = activity;
      this.reference = reference;
      this.view = view;
      this.firstEditText = firstEditText;
      this.price = price;
      this.secondEditText = secondEditText;
      this.thirdEditText = thirdEditText;
      this.fourthEditText = fourthEditText;
      this.fifthEditText = fifthEditText;
      this.sixthEditText = sixthEditText;
      this.label = label;
      this.checkBox = checkBox;
      this.seventhEditText = seventhEditText;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The button id in which is passed through unchanged, so one listener can serve several
      // dialog buttons and JobActivity tells them apart.
      this.activity.onPriceDialogClick(this.reference, this.view, this.firstEditText, this.price, this.secondEditText, this.thirdEditText, this.fourthEditText, this.fifthEditText, this.sixthEditText, this.label, this.checkBox, this.seventhEditText, dialog, which);
   }
}
