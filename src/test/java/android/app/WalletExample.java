/*
 * Shows the wiring the other tests reuse: host registers a new WalletManagerService with
 * Robolectric's service manager under "wallet", and the WalletManager then reaches it there.
 */
package android.app;

import android.content.Context;
import android.content.pm.WalletData;

import com.android.server.WalletManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** The start: Robolectric hosts the "wallet" service, then an app creates a wallet and lists them all. */
@RunWith(RobolectricTestRunner.class)
public class WalletExample {
	/** The host's part: registers the service under "wallet" and gives the app a WalletManager. */
	static WalletManager host() {
		Context context = RuntimeEnvironment.getApplication();
		// Each call builds a new service over the same application Context, so within one test the
		// same wallet.db is seen again.
		ShadowServiceManager.addBinderService("wallet", IWalletManager.class, new WalletManagerService(context));
		return new WalletManager(context);
	}

	@Test
	public void run() {
		WalletManager wallets = host();
		wallets.createEthereumWallet("My wallet", "my password");
		for (WalletData wallet : wallets.getAllWallets()) {
			System.out.println(wallet.name + " " + wallet.address + " " + wallet.keyPath);
		}
	}
}
