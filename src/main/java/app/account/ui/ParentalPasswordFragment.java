/*
 * Lets the user change the parental-control password through a form with three fields: the old
 * password, the new one and a confirmation. onCreateView inflates the layout. onViewCreated
 * relabels the positive button, attaches its focus listener and click handler, and hides the
 * negative button. A click runs updatePassword, which validates the fields in a fixed order and
 * then either stores the new password through ParentalPrefs or flags one field through
 * showFieldError. Views are reached through findCachedViewById, whose per-id map is emptied in
 * onDestroyView, so a recreated view tree is never served references to the old one.
 */
package app.account.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.company.nvtvtriploxplus.R;
import com.zenvizo.xtreamproiptv.utils.ButtonFocusListener;
import com.zenvizo.xtreamproiptv.utils.ShakeAnimations;
import com.zenvizo.xtreamproiptv.utils.ToastHelper;

import app.iptv.core.ViewIds;
import app.iptv.core.database.ParentalPrefs;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ParentalPasswordFragment extends Fragment {
    public static final Companion Companion = new Companion();
    /**
     * Maps view ids to views found under the current root. It is created on first lookup and
     * emptied, not dropped, when the view is destroyed.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Sets the error text on the field, shakes it with the shared animation and moves focus to it,
     * including focus in touch mode, so the user lands on the field that failed. When the fragment
     * has no context, for example after detach, nothing is shown.
     */
    private final void showFieldError(EditText editText, String message) {
        Context context = getContext();
        if (context != null) {
            if (editText != null) {
                editText.setError(message);
            }
            if (editText != null) {
                editText.startAnimation(ShakeAnimations.instance.getShakeAnimation(context));
            }
            if (editText != null) {
                editText.requestFocus();
            }
            if (editText != null) {
                editText.requestFocusFromTouch();
            }
        }
    }

    private final void updatePassword() {
        EditText editText;
        String message;
        EditText oldPasswordField = (EditText) findCachedViewById(ViewIds.etOldPassword);
        // String.valueOf on a null field yields the four-character text null rather than an empty
        // string, so a missing field does not trip the emptiness checks below.
        String oldPassword = String.valueOf(oldPasswordField != null ? oldPasswordField.getText() : null);
        EditText newPasswordField = (EditText) findCachedViewById(ViewIds.etNewPassword);
        String newPassword = String.valueOf(newPasswordField != null ? newPasswordField.getText() : null);
        EditText confirmPasswordField = (EditText) findCachedViewById(ViewIds.etConfirmPassword);
        String confirmPassword = String.valueOf(confirmPasswordField != null ? confirmPasswordField.getText() : null);
        // An empty old or new password is reported on the first empty one of the two fields.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
            editText = (EditText) findCachedViewById(TextUtils.isEmpty(oldPassword) ? ViewIds.etOldPassword : ViewIds.etNewPassword);
            message = getString(R.string.required);
        } else if (TextUtils.isEmpty(confirmPassword)) {
            editText = (EditText) findCachedViewById(ViewIds.etConfirmPassword);
            message = getString(R.string.required);
        } else if (!newPassword.equals(confirmPassword)) {
            editText = (EditText) findCachedViewById(ViewIds.etConfirmPassword);
            message = getString(R.string.mismatch);
        } else {
            ParentalPrefs parentalPrefs = new ParentalPrefs(getContext());
            // The typed old password must equal the stored one before anything is written.
            // Otherwise control falls through to flag the old field as invalid, and the stored
            // password is left unchanged.
            if (oldPassword.equals(parentalPrefs.getPassword(""))) {
                // A result above zero from savePassword counts as success. Zero or less shows the
                // generic error toast. Both paths return early, leave the fields as typed and set
                // no field error.
                if (parentalPrefs.savePassword(newPassword) > 0) {
                    ToastHelper.instance.showSuccess(getString(R.string.password_update_success_message));
                    return;
                }
                ToastHelper.instance.showError("Something went wrong, Please try again");
                return;
            }
            editText = (EditText) findCachedViewById(ViewIds.etOldPassword);
            message = getString(R.string.invalid_password);
        }
        showFieldError(editText, message);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        Button button = (Button) findCachedViewById(ViewIds.btn_positive);
        if (button != null) {
            button.setText(getString(R.string.update));
        }
        Context context = getContext();
        if (context != null) {
            Button focusButton = (Button) findCachedViewById(ViewIds.btn_positive);
            // The listener is given the same cached button it is attached to, together with the
            // current context.
            focusButton.setOnFocusChangeListener(new ButtonFocusListener((Button) findCachedViewById(ViewIds.btn_positive), context));
        }
        Button clickButton = (Button) findCachedViewById(ViewIds.btn_positive);
        if (clickButton != null) {
            // Each press re-reads all three fields, so the user can correct a flagged field and
            // press again without any reset.
            clickButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    updatePassword();
                }
            });
        }
        Button negativeButton = (Button) findCachedViewById(ViewIds.btn_negative);
        if (negativeButton != null) {
            // Only one action is offered, so the negative button is removed from the layout
            // entirely rather than just hidden.
            negativeButton.setVisibility(View.GONE);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_update_parental_password_fragment, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the view tree being destroyed, so the cache is emptied here.
        // The next lookup then searches the new root.
        clearFindViewByIdCache();
    }

    public void clearFindViewByIdCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    // Looks views up once and caches them by id.
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        // A miss, including an id whose earlier lookup stored null, searches the current root
        // again. With no root yet, null is returned and nothing is cached.
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    public static final class Companion {
        @NotNull
        public final ParentalPasswordFragment getNewInstance() {
            return new ParentalPasswordFragment();
        }

        private Companion() {
        }
    }
}
