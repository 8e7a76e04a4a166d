/*
 * Walks the alarm, sound, font and service screens from the settings hub and checks what each one
 * stores in ConfigurationManager once left with Back. Every open starts from the hub, so each
 * screen is backed out of before the next open. Outgoing XMPP packets are recorded from the start,
 * so the service choice can also be checked in the presence sent to others, and the sound choice
 * is checked in the SoundPool held by SoundManager.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.widget.CheckBox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.SoundManager;
import kr.co.syviro.mobi.sospecial.manager.XmppManager;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The notification switches and sound, the chat font and the services in use, as their readers see them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingPreferencesTest {

	private final Device device = new Device();

	/**
	 * Needs the settings hub to come up within 5000; it then clicks the given row and waits for
	 * the given screen.
	 */
	private <T extends android.app.Activity> T open(int row, Class<T> screen) {
		device.waitFor(SettingMainAct.class, 5000).findViewById(row).performClick();
		return device.waitFor(screen, 5000);
	}

	@Test
	public void theAlarmsSoundFontAndServicesAreStoredAndReadBack() throws Exception {
		SettingAccountTest.openSettings(device, Device.newUser("pw1234"), "pw1234");
		// The connection's listener adds to this list while the test streams it, which a
		// copy-on-write list allows without locking.
		List<Packet> sent = new CopyOnWriteArrayList<>();
		XmppManager.getInstance(device.app).getXmppConnection().addPacketSendingListener(sent::add, null);

		SettingAlarmActivity alarm = open(R.id.btn_settings_alarm, SettingAlarmActivity.class);
		alarm.findViewById(R.id.btn_alert_preview).performClick();
		alarm.findViewById(R.id.btn_alert_sounds).performClick();
		device.waitFor(SettingSoundsActivity.class, 5000).findViewById(R.id.btn_sound2).performClick();
		// Running 1300 lets both the in and out sounds of the choice play.
		device.run(1300);
		// The pool is a static field, hence get(null).
		java.lang.reflect.Field pool = SoundManager.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.alarm_sound2_in));
		assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.alarm_sound2_out));
		device.back();
		assertEquals(R.raw.alarm_sound2_out, ConfigurationManager.NOTI_OUT_SOUND_FILE);
		device.back();
		// The preview click turned the preview off.
		assertFalse(ConfigurationManager.IS_PREVIEW_ENABLE);

		open(R.id.btn_settings_font, SettingFontActivity.class).findViewById(R.id.btn_font_large).performClick();
		device.back();
		assertEquals(16, ConfigurationManager.CHAT_FONT_SIZE);

		open(R.id.btn_settings_service, SettingServiceActivity.class).findViewById(R.id.btn_service1).performClick();
		device.back();
		// The chosen services are stored as "0/1" and the same value is sent as the services
		// property of a presence.
		assertEquals("0/1", ConfigurationManager.SERVICE);
		device.until(() -> sent.stream().anyMatch(p -> p instanceof Presence && "0/1".equals(p.getProperty("services"))), 5000);
		// Reopening the screen shows the choice read back.
		assertTrue(((CheckBox) open(R.id.btn_settings_service, SettingServiceActivity.class).findViewById(R.id.cb_service1)).isChecked());
	}
}
