/*
 * Turns the boolean outcome of a category refresh into a toast. onRefreshed picks the
 * refresh_success or refresh_failed string through the stored Context and passes it to
 * ToastHelper's showSuccess or showError.
 */
package app.account.ui;

import android.content.Context;

import com.company.nvtvtriploxplus.R;
import com.zenvizo.xtreamproiptv.utils.ToastHelper;

/**
 * Tells the user how a refresh of the provider's categories went.
 */
public final class MovieRefreshCallback {
    private final Context context;

    public MovieRefreshCallback(Context context) {
        this.context = context;
    }

    public void onRefreshed(boolean success) {
        if (success) {
            ToastHelper.instance.showSuccess(context.getString(R.string.refresh_success));
        } else {
            ToastHelper.instance.showError(context.getString(R.string.refresh_failed));
        }
    }
}
