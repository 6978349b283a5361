package com.tp.inappbilling.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.tp.inappbilling.R;

/**
 * Binding of layout/activity_iap_info, as the data-binding compiler would write it: the views the code uses, by id. The layout
 * binds no variables.
 */
public class ActivityIapInfoBinding extends ViewOnlyBinding {
  public final ImageView btnBack;
  public final TextView tvExpired;
  public final Button btnCancelSubs;

  public ActivityIapInfoBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.btnBack = root.findViewById(R.id.btn_back);
    this.tvExpired = root.findViewById(R.id.tv_expired);
    this.btnCancelSubs = root.findViewById(R.id.btn_cancel_subs);
  }
}
