/*
 * Checks the pieces that cross a process boundary: which derivation paths are accepted, that
 * WalletData survives a Parcel, and that balance listener calls survive the binder proxy.
 */
package android.app;

import static android.util.BrahmaConstants.*;
import static org.junit.Assert.*;

import android.content.pm.WalletData;
import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
	@Test
	public void onlyTheEthPathIsSupported() {
		assertTrue(isMnemonicPathSupported(BIP_ETH_PATH));
		assertFalse(isMnemonicPathSupported(BIP_BRM_PATH));
		assertFalse(isMnemonicPathSupported(null));
	}

	@Test
	public void walletDataCrossesAParcel() throws Exception {
		WalletData wallet = new WalletData();
		// Each String field holds its own name, so two fields swapped in writeToParcel or CREATOR
		// show up as a mismatch.
		for (Field field : WalletData.class.getFields()) {
			if (field.getType() == String.class) {
				field.set(wallet, field.getName());
			}
		}
		wallet.createTime = 1;
		wallet.lastUpdateTime = 2;
		wallet.isDefault = true;
		Parcel parcel = Parcel.obtain();
		wallet.writeToParcel(parcel, 0);
		// Rewinds to the start so the read sees what was just written.
		parcel.setDataPosition(0);
		WalletData back = WalletData.CREATOR.createFromParcel(parcel);
		for (Field field : WalletData.class.getFields()) {
			assertEquals(field.getName(), field.get(wallet), field.get(back));
		}
	}

	@Test
	public void listenerCallCrossesTheProxy() throws Exception {
		String[] got = new String[1];
		IOnETHBlanceGetListener.Stub stub = new WalletManager(null).new OnETHBlanceGetListenerDelegate(
				new WalletManager.OnETHBlanceGetListener() {
					public void onETHBlanceGetError() {
						got[0] = "error";
					}

					public void onETHBlanceGetSuccess(String blance) {
						got[0] = blance;
					}
				});
		// A binder with no local interface, so asInterface gives the Proxy, as in another process.
		IOnETHBlanceGetListener proxy = IOnETHBlanceGetListener.Stub.asInterface(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
				// Forwarding to the stub's transact sends every call through Parcel marshalling,
				// as it would between processes.
				return stub.transact(code, data, reply, flags);
			}
		});
		assertNotSame(stub, proxy);
		proxy.onETHBlanceGetSuccess("1.5");
		assertEquals("1.5", got[0]);
		proxy.onETHBlanceGetError();
		assertEquals("error", got[0]);
	}
}
