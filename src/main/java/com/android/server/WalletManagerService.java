/*
 * Keeps Ethereum wallets in one SQLite table and serves them over the IWalletManager binder
 * interface. Every way of creating a wallet (new words, imported words, a private key or a
 * keystore) ends in fromMnemonics or add. Those derive the address, let lock seal the key and
 * words under the password, and insert a row. Reads go through query and writes through update,
 * both mapping columns to WalletData in the table's column order. Network methods use the node set
 * by setEthereumNetworkUrl: balances are fetched on a new thread and reported to a listener, while
 * transfers and transaction lookups block and return null on any failure.
 */
package com.android.server;

import static android.app.WalletManager.*;
import static android.util.BrahmaConstants.*;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.IOnETHBlanceGetListener;
import android.app.IWalletManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.WalletData;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.web3j.abi.*;
import org.web3j.abi.datatypes.*;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.*;
import org.web3j.crypto.exception.CipherException;
import org.web3j.protocol.ObjectMapperFactory;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.*;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.*;

import java.io.IOException;
import java.math.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.Callable;

import javax.crypto.*;
import javax.crypto.spec.*;

/**
 * The "wallet" system service behind android.app.WalletManager. Wallets live in SQLite; web3j does
 * the mnemonics, keys, keystores, signing and the JSON-RPC calls to the node that
 * setEthereumNetworkUrl names.
 */
public class WalletManagerService extends IWalletManager.Stub {
	private static final String TAG = "WalletManagerService";
	private static final String TABLE = "wallets";
	/**
	 * Shared mapper that both reads and writes keystore JSON and prints node results as text.
	 */
	private static final ObjectMapper JSON = ObjectMapperFactory.getObjectMapper();

	private final SQLiteOpenHelper mDb;
	/**
	 * Written by setEthereumNetworkUrl and read from binder threads and balance threads, hence
	 * volatile; both stay null until a URL is set, so network calls made before then fail into
	 * their error paths.
	 */
	private volatile HttpService mNode;
	private volatile Web3j mWeb3j;

	public WalletManagerService(Context context) {
		mDb = new SQLiteOpenHelper(context, "wallet.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Columns in WalletData's field order; names and addresses are unique.
				db.execSQL("CREATE TABLE " + TABLE + " (createTime INTEGER, lastUpdateTime INTEGER,"
						+ " name TEXT UNIQUE, avatar TEXT, isDefault INTEGER, keyPath TEXT,"
						+ " address TEXT UNIQUE COLLATE NOCASE, keyStore TEXT, privateKeyStr TEXT,"
						+ " mnemonicStr TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * The only path that stores isDefault as true; gives null when the words fail validation or
	 * the name or address is already stored.
	 */
	public WalletData createDefaultETHWallet(String defaultName, String mnemonics, String passwordInput) {
		return fromMnemonics(defaultName, passwordInput, mnemonics, true, BIP_ETH_PATH);
	}

	/**
	 * One fresh set of words is derived along every path that isMnemonicPathSupported accepts,
	 * giving one wallet per path, all with the same name and password; null as soon as one of them
	 * cannot be stored.
	 */
	public List<WalletData> createWallet(String name, String passwordInput) {
		String mnemonics = newMnemonics();
		List<WalletData> wallets = new ArrayList<>();
		for (String path : new String[] {BIP_ETH_PATH, BIP_BRM_PATH, BIP_BRM_OS_PATH}) {
			if (isMnemonicPathSupported(path)) {
				WalletData wallet = fromMnemonics(name, passwordInput, mnemonics, false, path);
				if (wallet == null) {
					return null;
				}
				wallets.add(wallet);
			}
		}
		return wallets;
	}

	public WalletData createEthereumWallet(String name, String passwordInput) {
		return fromMnemonics(name, passwordInput, newMnemonics(), false, BIP_ETH_PATH);
	}

	/**
	 * A private key is parsed as hex by Numeric.toBigInt, and a keystore is opened with the given
	 * password and then sealed again by add; only words imports keep a mnemonicStr. Bad input
	 * throws and is logged, and an unknown importType falls through the switch; both give null.
	 */
	public WalletData importEthereumWallet(String name, String password, String inputInfo, int importType) {
		try {
			switch (importType) {
				case IMPORT_BY_PRIVATE_KEY:
					return add(name, password, ECKeyPair.create(Numeric.toBigInt(inputInfo)), null, false, BIP_ETH_PATH);
				case IMPORT_BY_MNEMONICS:
					return fromMnemonics(name, password, inputInfo, false, BIP_ETH_PATH);
				case IMPORT_BY_KEYSTORE:
					return add(name, password, open(inputInfo, password), null, false, BIP_ETH_PATH);
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot import wallet", e);
		}
		return null;
	}

	public int deleteWalletByAddress(String address) {
		// The address column collates NOCASE, so both this lookup and the delete match an address
		// in any letter case.
		WalletData wallet = getWalletDataByAddress(address);
		if (wallet == null) {
			return CODE_WALLET_NOT_EXIST;
		}
		if (wallet.isDefault) {
			return CODE_DEFAULT_WALLET_CANNOT_DELETE;
		}
		mDb.getWritableDatabase().delete(TABLE, "address = ?", new String[] {address});
		return CODE_NO_ERROR;
	}

	public int updateWalletNameForAddress(String newName, String address) {
		WalletData wallet = getWalletDataByAddress(address);
		if (wallet == null) {
			return CODE_WALLET_NOT_EXIST;
		}
		wallet.name = newName;
		// update reports false when the new name already belongs to another row, because the
		// UNIQUE clash is ignored and no row changes; that becomes CODE_REPEAT_NAME.
		return update(wallet) ? CODE_NO_ERROR : CODE_REPEAT_NAME;
	}

	public int updateWalletAvatarForAddress(String newAvatar, String address) {
		WalletData wallet = getWalletDataByAddress(address);
		if (wallet == null) {
			return CODE_WALLET_NOT_EXIST;
		}
		wallet.avatar = newAvatar;
		update(wallet);
		return CODE_NO_ERROR;
	}

	public int updateEthereumWalletPassword(String address, String oldPassword, String newPassword) {
		WalletData wallet = getWalletDataByAddress(address);
		if (wallet == null) {
			return CODE_WALLET_NOT_EXIST;
		}
		try {
			// Opening the keystore is the password check: a wrong old password throws
			// CipherException here, before any field changes.
			ECKeyPair key = open(wallet.keyStore, oldPassword);
			// The words are read with the old password before lock replaces keyStore,
			// privateKeyStr and mnemonicStr, all sealed under the new one; the row is written only
			// after all three are set.
			lock(wallet, newPassword, key,
					wallet.mnemonicStr == null ? null : decryptMnemonics(wallet.mnemonicStr, oldPassword));
			update(wallet);
			return CODE_NO_ERROR;
		} catch (CipherException e) {
			return CODE_ERROR_PASSWORD;
		} catch (Exception e) {
			Log.e(TAG, "Cannot change password", e);
			return CODE_WALLET_EXCEPTION;
		}
	}

	public List<WalletData> getAllWallets() {
		return query(null);
	}

	public List<WalletData> getWalletsForChainType(String chainType) {
		// Matches rows whose keyPath starts with chainType; SQLite LIKE ignores ASCII letter case,
		// and any % or _ in chainType acts as a wildcard.
		return query("keyPath LIKE ? || '%'", chainType);
	}

	public WalletData getWalletDataByAddress(String address) {
		List<WalletData> wallets = query("address = ?", address);
		return wallets.isEmpty() ? null : wallets.get(0);
	}

	/** Undoes the encryption of mnemonicStr and privateKeyStr; null when the password is wrong. */
	public String decryptMnemonics(String info, String password) {
		try {
			// Layout comes from encrypt: the first 16 bytes are the salt, which rebuilds the key
			// and nonce, and the rest is the GCM cipher text with its tag.
			byte[] sealed = Numeric.hexStringToByteArray(info);
			return new String(cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(sealed, 16))
					.doFinal(sealed, 16, sealed.length - 16), UTF_8);
		} catch (Exception e) {
			// A wrong password fails the GCM tag check and throws, which is turned into null here.
			return null;
		}
	}

	public void setEthereumNetworkUrl(String url) {
		mNode = new HttpService(url);
		mWeb3j = Web3j.build(mNode);
	}

	public void getEthereumAccountBalanceByAddress(String accountAddress, IOnETHBlanceGetListener listener) {
		// The balance is read in wei at the latest block and turned into ether; answer runs this
		// off the binder thread.
		answer(listener, () -> Convert.fromWei(new BigDecimal(mWeb3j.ethGetBalance(accountAddress,
				DefaultBlockParameterName.LATEST).send().getBalance()), Convert.Unit.ETHER));
	}

	public void getEthereumTokenBalanceByAddress(String accountAddress, String tokenAddress,
			IOnETHBlanceGetListener listener) {
		// balanceOf gives raw token units and decimals says where the point goes: 10^21 units with
		// 18 decimals move left to 1000.
		answer(listener, () -> new BigDecimal(call(tokenAddress, "balanceOf", new Address(accountAddress)))
				.movePointLeft(call(tokenAddress, "decimals").intValue()));
	}

	public String ethereumSendTransfer(String sourceAddress, String tokenAddress, String sourcePassword,
			String destinationAddress, double amount, double gasPrice, long gasLimit, String remark) {
		try {
			// An unknown source address makes getWalletDataByAddress return null and a wrong
			// password makes open throw; both end in the catch with a null hash.
			Credentials credentials = Credentials.create(
					open(getWalletDataByAddress(sourceAddress).keyStore, sourcePassword));
			// Counting PENDING transactions gives a nonce that follows any already queued by this
			// account.
			BigInteger nonce = mWeb3j.ethGetTransactionCount(credentials.getAddress(),
					DefaultBlockParameterName.PENDING).send().getTransactionCount();
			// gasPrice is taken in Gwei: 20 becomes 20,000,000,000 wei.
			BigInteger price = Convert.toWei(BigDecimal.valueOf(gasPrice), Convert.Unit.GWEI).toBigInteger();
			RawTransaction transaction;
			if (tokenAddress == null) {
				// A plain ether transfer: the value is amount in wei (1.5 becomes 1.5 × 10^18),
				// and the remark's UTF-8 bytes go as hex data, empty when the remark is null.
				transaction = RawTransaction.createTransaction(nonce, price, BigInteger.valueOf(gasLimit), destinationAddress,
						Convert.toWei(BigDecimal.valueOf(amount), Convert.Unit.ETHER).toBigInteger(),
						remark == null ? "" : Numeric.toHexString(remark.getBytes(UTF_8)));
			} else {
				// Token amounts are scaled by the contract's decimals, so 2.5 with 18 decimals is
				// 2.5 × 10^18 units; digits past the decimals are dropped by toBigInteger.
				BigInteger units = BigDecimal.valueOf(amount)
						.movePointRight(call(tokenAddress, "decimals").intValue()).toBigInteger();
				// A token transfer is addressed to the token contract with zero ether and carries
				// transfer(destination, units) as its data; the remark is not sent.
				transaction = RawTransaction.createTransaction(nonce, price, BigInteger.valueOf(gasLimit), tokenAddress,
						BigInteger.ZERO, FunctionEncoder.encode(new Function("transfer",
								List.of(new Address(destinationAddress), new Uint256(units)), List.of())));
			}
			// The chain id comes from the node and is signed into the transaction, so the
			// signature holds only on that chain.
			long chainId = mWeb3j.ethChainId().send().getChainId().longValue();
			return mWeb3j.ethSendRawTransaction(Numeric.toHexString(
					TransactionEncoder.signMessage(transaction, chainId, credentials))).send().getTransactionHash();
		} catch (Exception e) {
			Log.e(TAG, "Cannot send transfer", e);
			return null;
		}
	}

	public String ethereumGetTransactionByHash(String transactionHash) {
		try {
			// Built by hand so the result reaches NodeObject as plain JSON values rather than a
			// typed transaction.
			Object transaction = new Request<>("eth_getTransactionByHash", List.of(transactionHash), mNode,
					NodeObject.class).send().getResult();
			// The node gives a null result for an unknown hash, which is passed on as null;
			// otherwise the values are written back as one JSON string.
			return transaction == null ? null : JSON.writeValueAsString(transaction);
		} catch (Exception e) {
			Log.e(TAG, "Cannot get transaction", e);
			return null;
		}
	}

	/** The node's answer, its result as the node sent it. */
	public static class NodeObject extends Response<Object> {
	}

	/**
	 * Each request gets its own thread so the binder call returns at once. The listener hears
	 * exactly one of success or error, and a RemoteException from a listener whose process is gone
	 * is only logged.
	 */
	private static void answer(IOnETHBlanceGetListener listener, Callable<BigDecimal> balance) {
		new Thread(() -> {
			try {
				String text;
				try {
					// stripTrailingZeros drops the zero decimals and toPlainString keeps the text
					// out of exponent form: 1000.000000000000000000 strips to 1E+3, which prints
					// as 1000.
					text = balance.call().stripTrailingZeros().toPlainString();
				} catch (Exception e) {
					Log.e(TAG, "Cannot get balance", e);
					listener.onETHBlanceGetError();
					return;
				}
				listener.onETHBlanceGetSuccess(text);
			} catch (RemoteException e) {
				Log.e(TAG, "Balance listener is gone", e);
			}
		}).start();
	}

	/** eth_call of a token method that returns one uint. */
	private BigInteger call(String contract, String method, Type... args) throws IOException {
		Function function = new Function(method, Arrays.asList(args),
				List.of(new TypeReference<Uint256>() {}));
		String out = mWeb3j.ethCall(Transaction.createEthCallTransaction(null, contract,
				FunctionEncoder.encode(function)), DefaultBlockParameterName.LATEST).send().getValue();
		// Takes the single decoded uint256; IO and decoding failures go to the caller, and answer
		// or ethereumSendTransfer catch them.
		return (BigInteger) FunctionReturnDecoder.decode(out, function.getOutputParameters()).get(0).getValue();
	}

	private static String newMnemonics() {
		// 16 bytes of entropy is 128 bits, which BIP-39 turns into 12 words.
		byte[] entropy = new byte[16];
		new SecureRandom().nextBytes(entropy);
		return MnemonicUtils.generateMnemonic(entropy);
	}

	private WalletData fromMnemonics(String name, String password, String mnemonics, boolean isDefault, String path) {
		if (!MnemonicUtils.validateMnemonic(mnemonics)) {
			return null;
		}
		// path reads as M/44H/60H/0H/0/0, H marking a hardened index.
		String[] parts = path.split("/");
		// The first part, M, names the master key and is skipped: M/44H/60H/0H/0/0 splits into six
		// parts and gives five indexes, which are 44, 60 and 0 with HARDENED_BIT set, then 0 and
		// 0.
		int[] indexes = new int[parts.length - 1];
		for (int i = 1; i < parts.length; i++) {
			indexes[i - 1] = parts[i].endsWith("H")
					? Integer.parseInt(parts[i].replace("H", "")) | Bip32ECKeyPair.HARDENED_BIT
					: Integer.parseInt(parts[i]);
		}
		// The seed takes no passphrase, so the same words always give the same key along a given
		// path.
		Bip32ECKeyPair master = Bip32ECKeyPair.generateKeyPair(MnemonicUtils.generateSeed(mnemonics, null));
		return add(name, password, Bip32ECKeyPair.deriveKeyPair(master, indexes), mnemonics, isDefault, path);
	}

	/** Stores a new wallet; null when its name or address is held already. */
	private WalletData add(String name, String password, ECKeyPair key, String mnemonics, boolean isDefault,
			String path) {
		WalletData wallet = new WalletData();
		wallet.createTime = wallet.lastUpdateTime = System.currentTimeMillis();
		wallet.name = name;
		wallet.isDefault = isDefault;
		wallet.keyPath = path;
		// The address is derived from the key and stored in checksum letter case.
		wallet.address = Keys.toChecksumAddress(Keys.getAddress(key));
		try {
			lock(wallet, password, key, mnemonics);
		} catch (Exception e) {
			Log.e(TAG, "Cannot encrypt wallet", e);
			return null;
		}
		// insert returns -1 when the UNIQUE name or address is already taken, so a duplicate gives
		// null and leaves the table unchanged.
		return mDb.getWritableDatabase().insert(TABLE, null, values(wallet)) == -1 ? null : wallet;
	}

	private boolean update(WalletData wallet) {
		// lastUpdateTime is set on the object even when no row ends up changed.
		wallet.lastUpdateTime = System.currentTimeMillis();
		// CONFLICT_IGNORE turns a UNIQUE clash into zero changed rows rather than an exception;
		// zero also means that no row has this address.
		return mDb.getWritableDatabase().updateWithOnConflict(TABLE, values(wallet), "address = ?",
				new String[] {wallet.address}, SQLiteDatabase.CONFLICT_IGNORE) > 0;
	}

	private List<WalletData> query(String where, String... args) {
		List<WalletData> wallets = new ArrayList<>();
		// Null columns select every column in table order, and the indexes below follow the CREATE
		// TABLE order, so adding or moving a column means changing both.
		try (Cursor c = mDb.getReadableDatabase().query(TABLE, null, where, args, null, null, null)) {
			while (c.moveToNext()) {
				WalletData wallet = new WalletData();
				wallet.createTime = c.getLong(0);
				wallet.lastUpdateTime = c.getLong(1);
				wallet.name = c.getString(2);
				wallet.avatar = c.getString(3);
				wallet.isDefault = c.getInt(4) != 0;
				wallet.keyPath = c.getString(5);
				wallet.address = c.getString(6);
				wallet.keyStore = c.getString(7);
				wallet.privateKeyStr = c.getString(8);
				wallet.mnemonicStr = c.getString(9);
				wallets.add(wallet);
			}
		}
		return wallets;
	}

	/**
	 * Keys must match the column names in onCreate; every column is written, nulls included, so
	 * update replaces the whole row.
	 */
	private static ContentValues values(WalletData wallet) {
		ContentValues values = new ContentValues();
		values.put("createTime", wallet.createTime);
		values.put("lastUpdateTime", wallet.lastUpdateTime);
		values.put("name", wallet.name);
		values.put("avatar", wallet.avatar);
		values.put("isDefault", wallet.isDefault);
		values.put("keyPath", wallet.keyPath);
		values.put("address", wallet.address);
		values.put("keyStore", wallet.keyStore);
		values.put("privateKeyStr", wallet.privateKeyStr);
		values.put("mnemonicStr", wallet.mnemonicStr);
		return values;
	}

	private static ECKeyPair open(String keyStore, String password) throws IOException, CipherException {
		// Wallet.decrypt throws CipherException on a wrong password, and callers map that to
		// CODE_ERROR_PASSWORD or null.
		return Wallet.decrypt(password, JSON.readValue(keyStore, WalletFile.class));
	}

	/** Seals the key under the password: keyStore as a keystore, privateKeyStr and mnemonicStr as cipher text. */
	private static void lock(WalletData wallet, String password, ECKeyPair key, String mnemonics)
			throws CipherException, IOException, GeneralSecurityException {
		wallet.keyStore = JSON.writeValueAsString(Wallet.createLight(password, key));
		// The key is written as 64 hex digits, zero padded, so a key with leading zero bytes keeps
		// its full length.
		wallet.privateKeyStr = encrypt(Numeric.toHexStringNoPrefixZeroPadded(key.getPrivateKey(), 64), password);
		// Key and keystore imports pass null mnemonics, which keeps mnemonicStr null.
		wallet.mnemonicStr = mnemonics == null ? null : encrypt(mnemonics, password);
	}

	/** AES-GCM under a key derived from the password and a fresh salt; hex of salt and cipher text. */
	private static String encrypt(String text, String password) throws GeneralSecurityException {
		// A fresh salt on each call gives a new key and nonce each time, so sealing the same text
		// twice gives different output.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		// The output is 32 hex digits of salt followed by the cipher text and its 16-byte tag: 12
		// bytes of text give 16 + 12 + 16 = 44 bytes, or 88 hex digits.
		return Numeric.toHexStringNoPrefix(salt)
				+ Numeric.toHexStringNoPrefix(cipher(Cipher.ENCRYPT_MODE, password, salt).doFinal(text.getBytes(UTF_8)));
	}

	private static Cipher cipher(int mode, String password, byte[] salt) throws GeneralSecurityException {
		// PBKDF2 with 10000 rounds yields 256 bits for AES-256, and the same password and salt
		// always give the same key, which is how decryptMnemonics rebuilds it.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// Each salt gives a new key, so its first 12 bytes serve as the nonce.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, salt, 0, 12));
		return cipher;
	}
}
