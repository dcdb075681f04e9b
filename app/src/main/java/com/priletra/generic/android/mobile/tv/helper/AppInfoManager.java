/*
 * Shows a modal describing the access state of a channel's package and handles its buttons.
 * Instances act as click listeners in one of two roles. A cancel role holds only the dialog and
 * just closes it. An action role also holds the activity and package and routes the user to login,
 * the package screen or an external payment page. showChannelPackageDialog picks the button set
 * from the package state, and onClick reads the same state again when the action button is
 * pressed. showErrorPopup is a separate static helper that shows a plain popup.
 */
package com.priletra.generic.android.mobile.tv.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Channel;
import com.priletra.android.tools.base.ChannelPackage;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.ottplayer.R;

import java.util.Objects;

public class AppInfoManager implements View.OnClickListener {

    /**
     * The cancel-role constructor sets only this field, so channelPackage and activity stay null
     * and onClick takes the plain dismiss path.
     */
    private Dialog dialog;
    private ChannelPackage channelPackage;
    private int linkResId;
    private Activity activity;

    public AppInfoManager(Dialog dialog) {
        this.dialog = dialog;
    }

    private AppInfoManager(Activity activity, ChannelPackage channelPackage, Dialog dialog) {
        this.activity = activity;
        this.channelPackage = channelPackage;
        this.dialog = dialog;
    }

    /**
     * Does something only when the caller forces it and both the activity and the channel are
     * present; every other case returns null without showing anything.
     */
    public static Dialog showDialog(Activity activity, Channel channel, boolean isForcedToShow) {
        if (activity == null) {
            return null;
        }
        if (isForcedToShow) {
            if (channel == null) {
                return null;
            }
            return showChannelPackageDialog(activity, channel);
        }
        return null;
    }

    private static Dialog showChannelPackageDialog(Activity activity, Channel channel) {
        ChannelPackage channelPackage = channel.getPackage();
        // A channel with no package shows no dialog and returns null.
        if (channelPackage == null) {
            return null;
        }
        Dialog dialog = Util.create(activity,
                false, true, true, R.layout.app_info_dialog);
        String langCode = Util.get(activity, "APP_LANGUAGE", null);
        // The message is chosen by the stored language code. When that code is empty or missing,
        // the default-language resource is used instead.
        String text = channelPackage.getMessage(
                Util.isEmptyOrNull(langCode) ? Util.getStrFromRes(activity, R.string.defaultLanguage) : langCode);
        // This text view is looked up with an id from the androidx.media R class, not the app's
        // own R class.
        TextView infoText = dialog.findViewById(androidx.media.R.id.text);
        infoText.setText(text);
        Button actionBtn = dialog.findViewById(R.id.action);
        Button cancelBtn = dialog.findViewById(R.id.cancel);
        AppInfoManager cancelOperator = new AppInfoManager(dialog);
        cancelBtn.setOnClickListener(cancelOperator);
        AppInfoManager actionOperator = new AppInfoManager(activity, channelPackage, dialog);
        // The checks run in this order: purchase, then authorisation, then payment. Only the first
        // one that matches decides the button label. A package that needs none of them gets a lone
        // OK button.
        if (channelPackage.isForPurchase()) {
            actionBtn.setText(Util.getStrFromRes(activity, R.string.purchase));
            Util.show(actionBtn);
            Util.show(cancelBtn);
            actionOperator.linkResId = 0;
            actionBtn.setOnClickListener(actionOperator);
        } else if (channelPackage.authorisationNeeded()) {
            actionBtn.setText(Util.getStrFromRes(activity, R.string.authorization));
            Util.show(actionBtn);
            Util.show(cancelBtn);
            actionBtn.setOnClickListener(actionOperator);
        } else if (channelPackage.needsPay()) {
            actionBtn.setText(Util.getStrFromRes(activity, R.string.pay));
            Util.show(actionBtn);
            Util.show(cancelBtn);
            actionOperator.linkResId = 0;
            actionBtn.setOnClickListener(actionOperator);
        } else {
            View okBtn = dialog.findViewById(R.id.ok);
            Util.show(okBtn);
            // The OK button reuses the cancel-role listener, so it only closes the dialog.
            okBtn.setOnClickListener(cancelOperator);
        }
        dialog.show();
        return dialog;
    }

    public static Dialog showErrorPopup(Activity activity, String text, View.OnClickListener... listeners) {
        // Returns null when there is no activity or it is finishing. isFinishing is checked again
        // after the dialog is built, right before show.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        Dialog dialog = Util.create(activity,
                false, false, true, R.layout.wifi_error_popup);
        if (activity.isFinishing()) {
            return null;
        }
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // The language code is resolved on every click, but only the payment branch reads it.
        String langCode = Util.get(activity, "APP_LANGUAGE", null);
        if (Util.isEmptyOrNull(langCode)) {
            langCode = Util.getStrFromRes(activity, R.string.defaultLanguage);
        }
        if (channelPackage != null) {
            if (channelPackage.authorisationNeeded()) {
                dialog.dismiss();
                if (activity instanceof MainActivity) {
                    final MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.closeSearch();
                    Util.setPortraitOrientation(mainActivity);
                    // Posting to the navigation view's queue runs the login dialog and the
                    // fragment switch on a later UI pass, after the search has been closed and
                    // portrait orientation requested.
                    mainActivity.findViewById(R.id.nav_view).post(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.openLoginDialogOnStart();
                            // Fragment index 4 is used when the config flag is on, and 3
                            // otherwise. The bottom navigation then selects the others item to
                            // match.
                            mainActivity.replaceFragment(mainActivity, true, AppConfig.getIsAmediatekaOn() ? 4 : 3);
                            mainActivity.getBottomNavigationView().setSelectedItemId(R.id.others);
                        }
                    });
               }
            } else if (channelPackage.isForPurchase()) {
                dialog.dismiss();
                if (activity instanceof MainActivity) {
                    final MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.closeSearch();
                    Util.setPortraitOrientation(mainActivity);
                    mainActivity.findViewById(R.id.nav_view).post(() -> {
                        mainActivity.openPackageDialogOnStart();
                        mainActivity.replaceFragment(mainActivity, true, AppConfig.getIsAmediatekaOn() ? 4 : 3);
                        mainActivity.getBottomNavigationView().setSelectedItemId(R.id.others);
                    });
                }
            } else if (channelPackage.needsPay()) {
                dialog.dismiss();
                String url;
                // The codes "en" and "ge" map to configured payment addresses; any other code
                // falls back to one fixed address.
                if (Objects.equals(langCode, "en")) {
                    url = AppConfig.getPAYMENT_REDIRECT_URL_EN();
                } else if (Objects.equals(langCode, "ge")) {
                    url = AppConfig.getPAYMENT_REDIRECT_URL_GE();
                } else {
                    url = "https://pay.example/ge?module=pay&product_id=26&step=2";
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The browser is started from the clicked view's context, not from the stored
                // activity.
                v.getContext().startActivity(browserIntent);
            }
        } else if (dialog != null) {
            dialog.dismiss();
            // Clearing the reference makes later clicks on a cancel-role listener do nothing.
            dialog = null;
        }
    }
}
