package com.tp.inappbilling;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.tp.inappbilling.databinding.ActivityIapBinding;
import com.tp.inappbilling.databinding.ActivityIapInfoBinding;
import com.tp.inappbilling.databinding.DialogCancelIapBinding;
import com.tp.inappbilling.databinding.IapDialogBinding;
import com.tp.inappbilling.databinding.PurchaseVipBinding;

/**
 * The data-binding mapper of this library: it makes the binding of each of its data-binding layouts.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (layoutId == R.layout.activity_iap) return new ActivityIapBinding(component, view);
    if (layoutId == R.layout.activity_iap_info) return new ActivityIapInfoBinding(component, view);
    if (layoutId == R.layout.dialog_cancel_iap) return new DialogCancelIapBinding(component, view);
    if (layoutId == R.layout.iap_dialog) return new IapDialogBinding(component, view);
    if (layoutId == R.layout.purchase_vip) return new PurchaseVipBinding(component, view);
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // None of these layouts has a merge root, so each binds a single view.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
