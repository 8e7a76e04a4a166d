/*
 * Lets the user rename a chat room, switch its notifications and delete it. A rename writes the
 * new name to the database, returns it with RESULT_OK and closes the screen. The alarm switch
 * writes to the database on every change. Delete, after a confirmation, only returns a result
 * code; nothing is removed here.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;

/**
 * The settings of one chat room, opened from the room with extras roomid and roomName: rename it
 * (the new name goes back as modified_room_name), turn its notifications on or off, or delete it
 * (the room deletes its messages on CODE_DELETE_ROOM).
 */
public class TalkChatRoomInfoActivity extends Activity {

	private Context mContext;
	private SSDatabase mDatabase;
	private String mRoomId;
	private EditText mEtRoomName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_act_chatroom_info);
		mContext = this;
		mDatabase = SSDatabase.getInstance(mContext);
		// The room id keys every database call below, so the extra must be present.
		mRoomId = getIntent().getStringExtra("roomid");

		mEtRoomName = (EditText) findViewById(R.id.et_room_name);
		mEtRoomName.setText(getIntent().getStringExtra("roomName"));

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(R.id.btn_room_rename).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name is trimmed, and a blank one is ignored with the screen left open.
				String name = mEtRoomName.getText().toString().trim();
				if (TextUtils.isEmpty(name))
					return;
				// The keyboard is hidden before the screen closes.
				SspTools.toggleSoftKeyBoardVisible(mContext, false);
				mDatabase.updateRoomname(mRoomId, name);
				setResult(RESULT_OK, new Intent().putExtra("modified_room_name", name));
				finish();
			}
		});

		// a room notifies while its block column is "y"
		CheckBox alarm = (CheckBox) findViewById(R.id.cb_room_alarm);
		// The box is checked only when the status is exactly "y"; any other value, or none, shows
		// it unchecked.
		alarm.setChecked("y".equals(mDatabase.getRoomStatus(mRoomId)));
		alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The change is stored immediately and sends no result back to the room.
				mDatabase.updateRoomAlarm(mRoomId, isChecked ? "y" : "n");
			}
		});

		findViewById(R.id.btn_room_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(mContext).setMessage(R.string.talk_room_delete)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only the code is returned; the room acts on it after this screen
								// finishes.
								setResult(TalkChatRoomActivity.CODE_DELETE_ROOM);
								finish();
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		});
	}
}
