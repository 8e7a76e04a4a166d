/*
 * Shows an event image popup at most once per process run, and not within a day of the time that
 * ticking its checkbox stores.
 */
package kr.co.syviro.mobi.sospecial;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;

public class SspEventDialog {
    /**
     * 86,400,000 ms, which still fits in an int.
     */
    private static final int ONE_DAY = 1000 * 60 * 60 * 24;
    private final int contentResource = R.drawable.love_event_img_goldx2;

    /**
     * Static, so once any instance has shown the popup, no instance in this process shows it
     * again, even after it is dismissed.
     */
    private static boolean isShowed = false;

    private Context mContext;
    private Dialog popup;
    private ConfigurationManager mConfigurationManager;

    public SspEventDialog(Context context) {
        mContext = context;
        popup = new Dialog(mContext);
        mConfigurationManager = ConfigurationManager.getSettingsManager(mContext);
    }

    /**
     * Returns true only when the popup is actually shown. The stored value must parse as a decimal
     * long, or Long.valueOf throws NumberFormatException. For example, a stored time T allows the
     * popup again from T + 86,400,000 ms onward.
     */
    public boolean showEventPopup() {
        boolean result = false;

        if (!isShowed) {
            long lastupdated = Long.valueOf(ConfigurationManager.LOVE_EVENT_POPUP_DATE);
            long curTime = System.currentTimeMillis();

            if (lastupdated + ONE_DAY <= curTime) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.sospecial_view_event_popup, null);

                // Android requires requestWindowFeature before setContentView, and the static flag
                // keeps this path from running twice on one Dialog.
                popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popup.setContentView(view);

                ImageView contentImageView = (ImageView) popup.findViewById(R.id.iv_content);

                contentImageView.setImageResource(contentResource);

                CheckBox later = (CheckBox) popup.findViewById(R.id.cb_later);
                later.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only ticking the box saves the time; unticking it does not undo the
                        // saved value.
                        if (isChecked) {
                            String dateMillis = String.valueOf(System.currentTimeMillis());
                            mConfigurationManager.setValue("love_event_popup_date", dateMillis);
                        }
                    }
                });

                Button close = (Button) popup.findViewById(R.id.btn_close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                    }
                });

                isShowed = true;
                popup.show();
                result = true;
            }
        }

        return result;
    }

    public void dismissPopup() {
        popup.dismiss();
    }
}
