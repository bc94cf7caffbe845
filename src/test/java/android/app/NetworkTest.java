/*
 * Checks the network methods end to end against a local node. Each test hosts a fresh service,
 * points it at NODE and imports the chain's funded wallet from WORDS, then reads balances, sends
 * ether and tokens, and looks up a transaction. Balance answers arrive on the service's own
 * thread, so balance waits for them on a queue.
 */
package android.app;

import static android.app.WalletManagerTest.*;
import static org.junit.Assert.*;

import android.content.pm.WalletData;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.*;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.http.HttpService;
import org.web3j.tx.RawTransactionManager;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.*;

/** Runs against the chain that stubs/chain.sh starts; the names keep the order in which it is spent. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
	private static final String NODE = "http://127.0.0.1:8545";
	/**
	 * 20 Gwei in wei, the gas price the token deployment pays.
	 */
	private static final BigInteger GAS_PRICE = BigInteger.valueOf(20_000_000_000L);

	private WalletManager wallets;
	private WalletData chain;

	@Before
	public void setUp() {
		wallets = WalletExample.host();
		wallets.setEthereumNetworkUrl(NODE);
		chain = wallets.importEthereumWallet("chain", "pw", WORDS, WalletManager.IMPORT_BY_MNEMONICS);
	}

	private String balance(String address, String token) throws InterruptedException {
		BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
		WalletManager.OnETHBlanceGetListener listener = new WalletManager.OnETHBlanceGetListener() {
			public void onETHBlanceGetError() {
				result.add("error");
			}

			public void onETHBlanceGetSuccess(String blance) {
				result.add(blance);
			}
		};
		if (token == null) {
			wallets.getEthereumAccountBalanceByAddress(address, listener);
		} else {
			wallets.getEthereumTokenBalanceByAddress(address, token, listener);
		}
		// Waits up to a minute for the single answer; a timeout gives null and fails the assertion
		// instead of hanging.
		return result.poll(60, TimeUnit.SECONDS);
	}

	@Test
	public void accountBalanceOfChainWallet() throws Exception {
		// The chain wallet starts with 1000 ether, and this test sorts first, so nothing has been
		// spent yet.
		assertEquals("1000", balance(chain.address, null));
	}

	@Test
	public void etherTransferAndItsTransaction() throws Exception {
		WalletData to = wallets.createEthereumWallet("to", "pw");
		String hash = wallets.ethereumSendTransfer(chain.address, null, "pw", to.address, 1.5, 20, 100000, "rent");
		assertEquals("1.5", balance(to.address, null));
		// 21064 gas (21000 and 16 for each byte of "rent") at 20 Gwei.
		assertEquals("998.49957872", balance(chain.address, null));
		String transaction = wallets.ethereumGetTransactionByHash(hash);
		// 0x14d1120d7b160000 is 1.5 × 10^18 wei, and 0x72656e74 is the UTF-8 bytes of "rent".
		assertTrue(transaction, transaction.contains("\"value\":\"0x14d1120d7b160000\""));
		assertTrue(transaction, transaction.contains("\"input\":\"0x72656e74\""));
		// An all-zero hash matches no transaction, so the node's null result comes back as null.
		assertNull(wallets.ethereumGetTransactionByHash("0x" + "00".repeat(32)));
	}

	@Test
	public void tokenBalanceAndTransfer() throws Exception {
		String contract = new ObjectMapper().readTree(new File("stubs/node_modules/@openzeppelin/contracts/build/"
				+ "contracts/ERC20PresetFixedSupply.json")).get("bytecode").asText();
		// Constructor arguments follow the bytecode: name, symbol, a supply of 10^21 units (1000
		// tokens at 18 decimals) and the holder, which is the chain wallet.
		contract += FunctionEncoder.encodeConstructor(Arrays.asList(new Utf8String("Token"), new Utf8String("TKN"),
				new Uint256(BigInteger.TEN.pow(21)), new Address(chain.address)));
		Web3j web3j = Web3j.build(new HttpService(NODE));
		String deploy = new RawTransactionManager(web3j, Credentials.create(KEY), 1337)
				.sendTransaction(GAS_PRICE, BigInteger.valueOf(3_000_000), null, contract, BigInteger.ZERO).getTransactionHash();
		// The receipt is read with no wait, so the deployment must already be mined; otherwise
		// get() throws.
		String token = web3j.ethGetTransactionReceipt(deploy).send().getTransactionReceipt().get().getContractAddress();

		assertEquals("1000", balance(chain.address, token));
		WalletData to = wallets.createEthereumWallet("to", "pw");
		assertNotNull(wallets.ethereumSendTransfer(chain.address, token, "pw", to.address, 2.5, 20, 100000, null));
		assertEquals("2.5", balance(to.address, token));
		// 1000 − 2.5 = 997.5 tokens; gas for the token transfer is paid in ether and leaves this
		// balance alone.
		assertEquals("997.5", balance(chain.address, token));
	}

	@Test
	public void wrongPasswordAndDeadNode() throws Exception {
		// A wrong password keeps the keystore shut, so no transfer is sent and null comes back.
		assertNull(wallets.ethereumSendTransfer(chain.address, null, "wrong", ADDRESS, 1, 20, 100000, ""));
		// Nothing listens on port 1, so the balance request fails and the listener gets its error.
		wallets.setEthereumNetworkUrl("http://127.0.0.1:1");
		assertEquals("error", balance(chain.address, null));
	}
}
