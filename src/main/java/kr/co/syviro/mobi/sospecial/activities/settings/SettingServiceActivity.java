/*
 * Lets the user switch the two services on or off with checkboxes and keeps the choice in
 * ConfigurationManager as a slash-separated list of numbers. onResume checks the boxes named in
 * ConfigurationManager.SERVICE; onPause rebuilds the list from the boxes, saves it under "service"
 * and sends it to SspService in a SERVICE_CHANGED intent, so every pause, including leaving the
 * screen, publishes the current state.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;

/**
 * setting section, setting services
 * 
 */

public class SettingServiceActivity extends Activity implements View.OnClickListener
{
    private ConfigurationManager mSettingManager;
    private Context              mContext;
    /**
     * Indexed by LOVE and KIDS; the service number stored in the list is the index plus one.
     */
    private CheckBox[]           checkBoxes;

    /**
     * Array size, which also bounds the service numbers that can be read back.
     */
    private final static int     MAX   = 2;
    private final static int     LOVE  = 0;
    private final static int     KIDS  = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_act_service);
        
        mContext = this;
        setHeaderView();
        mSettingManager = ConfigurationManager.getSettingsManager(mContext);

        checkBoxes = new CheckBox[MAX];
        
        // only two can be used now
        checkBoxes[LOVE] = (CheckBox)findViewById(R.id.cb_service1);
        checkBoxes[KIDS] = (CheckBox)findViewById(R.id.cb_service2);        
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // E.g. "0/2" splits into 0 and 2; 0 is skipped and 2 checks checkBoxes[1], the KIDS box.
        String[] services = ConfigurationManager.SERVICE.split("/");
        for (int i = 0; i < services.length; i++)
        {
            // Each part must be an integer from 0 to MAX; a non-number throws
            // NumberFormatException and a larger value indexes past the array.
            int idx = Integer.valueOf(services[i]);
            if (idx > 0)
                checkBoxes[idx - 1].setChecked(true);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Starts with "0/" and appends one "n/" per checked box, e.g. both checked gives "0/1/2/".
        String services = "0/";
        for (int i = 0; i < checkBoxes.length; i++)
            if (checkBoxes[i].isChecked())
                services += (i + 1) + "/";

        // Drops the trailing slash, giving "0/1/2", or just "0" when nothing is checked.
        services = services.substring(0, services.length() - 1);
        mSettingManager.setValue("service", services);

        Intent intent = new Intent("kr.co.syviro.mobi.sospecial.action.XMPP.SERVICE_CHANGED", null, mContext, SspService.class);
        intent.putExtra("services", services);
        SspTools.sendToServiceHandler(intent);
    }
    
    @Override
	public void onBackPressed() {
		// Back only finishes the activity; saving and notifying happen in onPause.
		super.onBackPressed();
	}

	private void setHeaderView() {
		RelativeLayout header = (RelativeLayout)findViewById(R.id.layout_header);
		Button backBtn = (Button)findViewById(R.id.btn_back);
		Button doneBtn = (Button)findViewById(R.id.btn_done);
		
		header.setBackgroundResource(R.drawable.settings_navigationbar_service);
		backBtn.setBackgroundResource(R.drawable.setting_backbtn_selector);
		doneBtn.setVisibility(View.GONE);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
	        case R.id.btn_service1:
	            setCheck(R.id.cb_service1);
	            break;
	        case R.id.btn_service2:
	            setCheck(R.id.cb_service2);
	            break;
            default:
                break;
        }

    }

    private void setCheck(int id)
    {
        CheckBox cb = (CheckBox) findViewById(id);
        // Flips the checkbox found by id; the new state is saved on the next pause.
        cb.setChecked(!cb.isChecked());
    }
}
