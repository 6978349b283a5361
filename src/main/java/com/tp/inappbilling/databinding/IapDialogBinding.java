package com.tp.inappbilling.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.tp.inappbilling.R;

/**
 * Binding of layout/iap_dialog, as the data-binding compiler would write it: the views the code uses, by id. The layout
 * binds no variables.
 */
public class IapDialogBinding extends ViewOnlyBinding {
  public final TextView title;
  public final TextView description1;
  public final TextView description2;
  public final Button btnNo;
  public final Button btnYes;

  public IapDialogBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.title = root.findViewById(R.id.title);
    this.description1 = root.findViewById(R.id.description1);
    this.description2 = root.findViewById(R.id.description2);
    this.btnNo = root.findViewById(R.id.btn_no);
    this.btnYes = root.findViewById(R.id.btn_yes);
  }
}
