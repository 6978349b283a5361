/*
 * Gives code typed handles to the views of the activity_iap layout. The mapper builds it with the
 * inflated root for R.layout.activity_iap; ViewOnlyBinding's constructor runs first and tags that
 * root, then each id is looked up once under it and kept in a final field.
 */
package com.tp.inappbilling.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.tp.inappbilling.R;

/**
 * Binding of layout/activity_iap, as the data-binding compiler would write it: the views the code uses, by id. The layout
 * binds no variables.
 */
public class ActivityIapBinding extends ViewOnlyBinding {
  /**
   * Fields are public and final, so callers read views straight off the binding and the set of
   * views never changes after construction.
   */
  public final ImageView imgBackground;
  public final LinearLayout viewContainerIAP;
  public final ImageView btnBack;
  public final TextView text1;
  public final LinearLayout groupNoel;
  public final TextView tvNoelTitle;
  public final LinearLayout groupSaleOff;
  public final TextView tvSaleRate;
  public final LinearLayout viewSaleOffPrice;
  public final TextView tvSaleOffPrice;
  public final TextView tvSaleOffCountdown;
  public final LinearLayout viewYear;
  /**
   * Typed as plain View, so only View methods are reachable without a cast; rdbMonth is the same.
   */
  public final View rdbYear;
  public final TextView tvHeaderYear;
  public final TextView tvYearlyPrice;
  public final TextView tvYearSave;
  public final LinearLayout viewMonth;
  public final View rdbMonth;
  public final TextView tvHeaderMonth;
  public final TextView tvMonthlyPrice;
  public final Button btnStartTrial;
  public final TextView tvAutoRenew;
  public final TextView tvPrivacyPolicy;

  /**
   * findViewById searches root and all its descendants; an id missing from the inflated layout
   * leaves its field null, and a view of another class under a listed id throws ClassCastException
   * here, because the generic result is cast to the field's type.
   */
  public ActivityIapBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.imgBackground = root.findViewById(R.id.img_background);
    this.viewContainerIAP = root.findViewById(R.id.view_container_IAP);
    this.btnBack = root.findViewById(R.id.btn_back);
    this.text1 = root.findViewById(R.id.text1);
    this.groupNoel = root.findViewById(R.id.group_noel);
    this.tvNoelTitle = root.findViewById(R.id.tv_noel_title);
    this.groupSaleOff = root.findViewById(R.id.group_sale_off);
    this.tvSaleRate = root.findViewById(R.id.tv_sale_rate);
    this.viewSaleOffPrice = root.findViewById(R.id.view_sale_off_price);
    this.tvSaleOffPrice = root.findViewById(R.id.tv_sale_off_price);
    this.tvSaleOffCountdown = root.findViewById(R.id.tv_sale_off_countdown);
    this.viewYear = root.findViewById(R.id.view_year);
    this.rdbYear = root.findViewById(R.id.rdb_year);
    this.tvHeaderYear = root.findViewById(R.id.tv_header_year);
    this.tvYearlyPrice = root.findViewById(R.id.tv_yearly_price);
    this.tvYearSave = root.findViewById(R.id.tv_year_save);
    this.viewMonth = root.findViewById(R.id.view_month);
    this.rdbMonth = root.findViewById(R.id.rdb_month);
    this.tvHeaderMonth = root.findViewById(R.id.tv_header_month);
    this.tvMonthlyPrice = root.findViewById(R.id.tv_monthly_price);
    this.btnStartTrial = root.findViewById(R.id.btn_start_trial);
    this.tvAutoRenew = root.findViewById(R.id.tv_auto_renew);
    this.tvPrivacyPolicy = root.findViewById(R.id.tv_privacy_policy);
  }
}
