package kr.co.syviro.mobi.sospecial.receiver;

import android.database.ContentObserver;

import kr.co.syviro.mobi.sospecial.SspService;

/**
 * <PRE>
 * 연락처 변경 감지 Listener
 * 
 * - 연락처 변경시 SspService의 변경 플래그를 설정한다.
 * 
 * </PRE>
 */
public class ContactInfoChangeListener extends ContentObserver {

	public ContactInfoChangeListener() {
		super(null);
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// Sets the flag on every change, whatever selfChange is; nothing here ever clears it.
		SspService.isContactChanged = true;
	}

}
