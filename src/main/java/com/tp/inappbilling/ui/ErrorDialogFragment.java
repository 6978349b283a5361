/*
 * Shows a yes/no dialog whose message and button texts are chosen by the tag it is shown with, and
 * reports button clicks to an ActionListener. Instances come from Factory, or from newInstance,
 * which calls it, and the factory stores the listener on the new fragment. The layout is inflated
 * through data binding in onCreateView, then texts and click handlers are set in onViewCreated. An
 * unknown or missing tag leaves the texts the layout defines.
 */
package com.tp.inappbilling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;

import com.tp.inappbilling.R;
import com.tp.inappbilling.core.ViewVisibility;
import com.tp.inappbilling.databinding.IapDialogBinding;

public final class ErrorDialogFragment extends DialogFragment {
    /**
     * The only Factory instance created in this code, since its constructor is private.
     */
    public static final Factory FACTORY = new Factory();

    /**
     * Set only by Factory.create; while it is null, both buttons do nothing.
     */
    private ActionListener listener;
    private IapDialogBinding binding;

    public static final ErrorDialogFragment newInstance(ActionListener listener) {
        return FACTORY.create(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog itself is built, so the style applies to it.
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.iap_dialog, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // binding is assigned in onCreateView, which runs before this, so setupViews can use it.
        setupViews();
    }

    private void setupViews() {
        binding.btnYes.setOnClickListener(view -> {
            if (listener != null) {
                listener.onPositive(this);
            }
        });

        binding.btnNo.setOnClickListener(view -> {
            if (listener != null) {
                listener.onNegative(this);
            }
        });

        // The dialog's texts depend on the tag it was shown with.
        String tag = getTag();
        if (tag == null) {
            return;
        }

        switch (tag) {
            case "invite_login": {
                binding.description1.setText(R.string.invite_login_message);
                binding.btnYes.setText(R.string.login_positive);
                binding.btnNo.setText(R.string.invite_login_negative);
                break;
            }
            case "email_error": {
                // With no arguments or no "email" key, null is passed into the format string.
                Bundle bundle = getArguments();

                String email = null;
                if (bundle != null) {
                    email = bundle.getString("email");
                }

                binding.description1.setText(String.format(getString(R.string.error_523_msg), email));
                binding.btnYes.setText(R.string.login_positive);
                binding.btnNo.setText(R.string.dialog_negative);
                break;
            }
            case "log_out": {
                binding.description1.setText(R.string.log_out_message);
                binding.btnYes.setText(R.string.log_out_positive);
                // Makes the negative button visible; get_vip_error hides it, and the other cases
                // leave its visibility to the layout.
                ViewVisibility.show(binding.btnNo);
                binding.btnNo.setText(R.string.dialog_negative);
                break;
            }
            case "vip_expired": {
                binding.description1.setText(R.string.vip_expired_message);
                // Only this case hides the second description line.
                ViewVisibility.gone(binding.description2);
                binding.btnYes.setText(R.string.vip_expired_positive);
                break;
            }
            case "login_error": {
                binding.title.setText(R.string.login_error_title);
                binding.description1.setText(R.string.login_error_message);
                binding.btnYes.setText(R.string.login_error_positive);
                binding.btnNo.setText(R.string.dialog_negative);
                break;
            }
            case "get_vip_error": {
                binding.description1.setText(R.string.get_vip_error_message);
                binding.btnYes.setText(R.string.get_vip_error_positive);
                ViewVisibility.gone(binding.btnNo);
                break;
            }
            default:
                break;
        }
    }

    public interface ActionListener {
        void onPositive(DialogFragment fragment);

        void onNegative(DialogFragment fragment);
    }

    public static final class Factory {
        private Factory() {
        }

        public final ErrorDialogFragment create(ActionListener listener) {
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            // The listener goes into the field rather than into the arguments, so a fragment the
            // system rebuilds without this call has no listener.
            fragment.listener = listener;
            return fragment;
        }
    }
}
