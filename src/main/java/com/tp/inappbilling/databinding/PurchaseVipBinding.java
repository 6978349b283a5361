package com.tp.inappbilling.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.tp.inappbilling.R;

/**
 * Binding of layout/purchase_vip, as the data-binding compiler would write it: the views the code uses, by id. The layout
 * binds no variables.
 */
public class PurchaseVipBinding extends ViewOnlyBinding {
  public final ImageView imgClose;
  public final ProgressBar loadingChangeUI;
  public final TextView tvCounting;
  public final Button btnVip;
  public final Button btnReward;
  public final Button btnVip3;

  public PurchaseVipBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.imgClose = root.findViewById(R.id.img_close);
    this.loadingChangeUI = root.findViewById(R.id.loading_change_UI);
    this.tvCounting = root.findViewById(R.id.tv_counting);
    this.btnVip = root.findViewById(R.id.btn_vip);
    this.btnReward = root.findViewById(R.id.btn_reward);
    this.btnVip3 = root.findViewById(R.id.btn_vip3);
  }
}
