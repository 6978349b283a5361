package com.tp.inappbilling.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.tp.inappbilling.R;

/**
 * Binding of layout/dialog_cancel_iap, as the data-binding compiler would write it: the views the code uses, by id. The layout
 * binds no variables.
 */
public class DialogCancelIapBinding extends ViewOnlyBinding {
  public final TextView description1;
  public final TextView description2;
  public final Button btnDismiss;
  public final Button btnConfirm;

  public DialogCancelIapBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.description1 = root.findViewById(R.id.description1);
    this.description2 = root.findViewById(R.id.description2);
    this.btnDismiss = root.findViewById(R.id.btn_dismiss);
    this.btnConfirm = root.findViewById(R.id.btn_confirm);
  }
}
