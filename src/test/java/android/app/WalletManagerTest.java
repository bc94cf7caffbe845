/*
 * Tests storage, import and the edit result codes through WalletManager and the hosted service.
 * WORDS, ADDRESS and KEY belong together, so a wallet made from either the words or the key lands
 * on the same address. Several tests lean on that to hit the UNIQUE address column.
 */
package android.app;

import static android.app.WalletManager.*;
import static org.junit.Assert.*;

import android.content.pm.WalletData;
import android.util.BrahmaConstants;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.web3j.crypto.MnemonicUtils;

@RunWith(RobolectricTestRunner.class)
public class WalletManagerTest {
	/** The chain's mnemonics in stubs/chain.sh, with the address and private key of m/44'/60'/0'/0/0. */
	static final String WORDS = "test test test test test test test test test test test junk";
	static final String ADDRESS = "0xf39Fd6e51aad88F6F4ce6aB8827279cffFb92266";
	static final String KEY = "ac0974bec39a17e36ba4a6b4d238ff944bacb478cbed5efcae784d7bf4f2ff80";

	private WalletManager wallets;

	@Before
	public void setUp() {
		wallets = WalletExample.host();
	}

	@Test
	public void defaultWalletFromMnemonicsStays() {
		// Text that fails mnemonic validation gives null before any key is derived.
		assertNull(wallets.createDefaultETHWallet("Main", "no words", "pw"));
		WalletData wallet = wallets.createDefaultETHWallet("Main", WORDS, "pw");
		assertTrue(wallet.isDefault);
		assertEquals(ADDRESS, wallet.address);
		assertEquals(BrahmaConstants.BIP_ETH_PATH, wallet.keyPath);
		assertEquals(WORDS, wallets.decryptMnemonics(wallet.mnemonicStr, "pw"));
		assertEquals(KEY, wallets.decryptPrivateKey(wallet.privateKeyStr, "pw"));
		assertNull(wallets.decryptMnemonics(wallet.mnemonicStr, "bad"));
		// The lowercase address still finds the row because the column compares without case, and
		// the default wallet is refused.
		assertEquals(CODE_DEFAULT_WALLET_CANNOT_DELETE, wallets.deleteWalletByAddress(ADDRESS.toLowerCase()));
	}

	@Test
	public void createdWalletsAreKeptAndFound() {
		// Each test starts from an empty table.
		assertEquals(0, wallets.getAllWallets().size());
		WalletData first = wallets.createWallet("A", "pw").get(0);
		assertTrue(MnemonicUtils.validateMnemonic(wallets.decryptMnemonics(first.mnemonicStr, "pw")));
		WalletData other = wallets.createEthereumWallet("B", "pw");
		assertNotEquals(first.address, other.address);
		// Names are UNIQUE, so a second "B" is refused with null.
		assertNull(wallets.createEthereumWallet("B", "pw"));

		// A new service over the same database still sees both wallets.
		wallets = WalletExample.host();
		assertEquals(2, wallets.getAllWallets().size());
		assertEquals(2, wallets.getWalletsForChainType(WALLET_CHAIN_TYPE_ETH).size());
		assertEquals(0, wallets.getWalletsForChainType(WALLET_CHAIN_TYPE_BTC).size());
		assertEquals("B", wallets.getWalletDataByAddress(other.address.toLowerCase()).name);
	}

	@Test
	public void importsByEachType() {
		WalletData wallet = wallets.importEthereumWallet("K", "pw", KEY, IMPORT_BY_PRIVATE_KEY);
		assertEquals(ADDRESS, wallet.address);
		assertNull(wallet.mnemonicStr);
		// The words derive ADDRESS again, which is already stored, so the insert fails.
		assertNull(wallets.importEthereumWallet("M", "pw", WORDS, IMPORT_BY_MNEMONICS));
		assertEquals(CODE_NO_ERROR, wallets.deleteWalletByAddress(ADDRESS));
		assertEquals(CODE_WALLET_NOT_EXIST, wallets.deleteWalletByAddress(ADDRESS));

		// The keystore opens only with the password it was sealed under.
		assertNull(wallets.importEthereumWallet("S", "bad", wallet.keyStore, IMPORT_BY_KEYSTORE));
		assertEquals(ADDRESS, wallets.importEthereumWallet("S", "pw", wallet.keyStore, IMPORT_BY_KEYSTORE).address);
		assertNull(wallets.importEthereumWallet("X", "pw", "no key", IMPORT_BY_PRIVATE_KEY));
		assertNull(wallets.importEthereumWallet("X", "pw", "no words", IMPORT_BY_MNEMONICS));
		// 9 matches no import type, so the switch falls through to null.
		assertNull(wallets.importEthereumWallet("X", "pw", KEY, 9));
	}

	@Test
	public void nameAvatarAndPasswordChange() {
		WalletData wallet = wallets.createEthereumWallet("A", "old");
		wallets.createEthereumWallet("B", "pw");
		// "B" already belongs to the other wallet, so the rename changes no row.
		assertEquals(CODE_REPEAT_NAME, wallets.updateWalletNameForAddress("B", wallet.address));
		assertEquals(CODE_NO_ERROR, wallets.updateWalletNameForAddress("C", wallet.address));
		assertEquals(CODE_NO_ERROR, wallets.updateWalletAvatarForAddress("cat.png", wallet.address));
		assertEquals(CODE_ERROR_PASSWORD, wallets.updateEthereumWalletPassword(wallet.address, "bad", "new"));
		assertEquals(CODE_NO_ERROR, wallets.updateEthereumWalletPassword(wallet.address, "old", "new"));
		// After the change the old password no longer opens the keystore.
		assertEquals(CODE_ERROR_PASSWORD, wallets.updateEthereumWalletPassword(wallet.address, "old", "new"));
		WalletData changed = wallets.getWalletDataByAddress(wallet.address);
		assertEquals("C", changed.name);
		assertEquals("cat.png", changed.avatar);
		// Both sealed values must decrypt to the same text under the new password as they did
		// under the old one.
		assertEquals(wallets.decryptMnemonics(wallet.mnemonicStr, "old"), wallets.decryptMnemonics(changed.mnemonicStr, "new"));
		assertEquals(wallets.decryptPrivateKey(wallet.privateKeyStr, "old"), wallets.decryptPrivateKey(changed.privateKeyStr, "new"));

		// ADDRESS is not stored in this test, so every edit reports it missing.
		assertEquals(CODE_WALLET_NOT_EXIST, wallets.updateWalletNameForAddress("D", ADDRESS));
		assertEquals(CODE_WALLET_NOT_EXIST, wallets.updateWalletAvatarForAddress("dog.png", ADDRESS));
		assertEquals(CODE_WALLET_NOT_EXIST, wallets.updateEthereumWalletPassword(ADDRESS, "old", "new"));
	}
}
