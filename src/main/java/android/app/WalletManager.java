/*
 * Client-side facade for the system service registered as "wallet". Each method looks the service
 * up, forwards its arguments unchanged and turns a RemoteException into a log entry plus a
 * fallback: null for object results, CODE_OTHER_ERROR for int status codes and nothing for void
 * calls. Balance lookups are asynchronous: the caller's plain listener is wrapped in a binder Stub
 * delegate and handed to the service, which later reports through it. The only state kept is the
 * Context, and the service is looked up again on every call.
 */
package android.app;

import android.content.Context;
import android.content.pm.WalletData;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.List;

public class WalletManager {
	private static final String TAG = "WalletManager";

	
    /**
     * Values for the importType argument of importEthereumWallet, which passes them to the service
     * unchanged.
     */
    public static final int IMPORT_BY_PRIVATE_KEY = 0;
    public static final int IMPORT_BY_MNEMONICS = 1;
    public static final int IMPORT_BY_KEYSTORE = 2;
    
    public static final String WALLET_CHAIN_TYPE_BTC = "M/44H/0H";
    public static final String WALLET_CHAIN_TYPE_ETH = "M/44H/60H";
    /**
     * Status codes carried by the int results. CODE_OTHER_ERROR (-100) is also what this class
     * itself returns when the binder call throws RemoteException.
     */
    public static final int CODE_NO_ERROR = 0;
    public static final int CODE_REPEAT_NAME = 100;
    public static final int CODE_ERROR_PASSWORD = 200;
    public static final int CODE_WALLET_NOT_EXIST = 300;
    public static final int CODE_WALLET_EXCEPTION = 400;
    public static final int CODE_DEFAULT_WALLET_CANNOT_DELETE = 500;
    public static final int CODE_OTHER_ERROR = -100;
    
    /**
     * Callback without binder types, so callers can implement it without dealing with IBinder or
     * RemoteException.
     */
    public static interface OnETHBlanceGetListener{
    	void onETHBlanceGetError();
    	void onETHBlanceGetSuccess(String blance);
    }
    
	/**
	 * Adapts the binder callback to the plain listener by forwarding each call. As a non-static
	 * inner class, each delegate also holds a reference to its WalletManager. A null listener
	 * throws NullPointerException only when a callback arrives.
	 */
	public class OnETHBlanceGetListenerDelegate extends IOnETHBlanceGetListener.Stub {
		private OnETHBlanceGetListener mListener;

		public OnETHBlanceGetListenerDelegate(OnETHBlanceGetListener listener) {
			mListener = listener;
		}

		public void onETHBlanceGetError() {
			mListener.onETHBlanceGetError();
		}
		
		public void onETHBlanceGetSuccess(String blance) {
			mListener.onETHBlanceGetSuccess(blance);
		}
	}

    
    private final Context mContext;

    /**
     * {@hide}
     */
    public WalletManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * Callers dereference the result directly, so the "wallet" service must be registered before
     * any method here is used.
     */
    private IWalletManager getWalletService() {
        return IWalletManager.Stub.asInterface(ServiceManager.getService("wallet"));
    }
    
    /**
     * Returns the service's WalletData, or null when the binder call fails.
     */
    public WalletData createDefaultETHWallet(String defaultName, String mnemonics, String passwordInput) {
        try {
            return getWalletService().createDefaultETHWallet(defaultName, mnemonics, passwordInput);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#createDefaultETHWallet", re);
            return null;
        }
    }
    
    /**
     * Returns the service's list, or null when the call fails. An empty list therefore comes only
     * from the service.
     */
    public List<WalletData> createWallet(String name, String passwordInput) {
        try {
            return getWalletService().createWallet(name, passwordInput);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#createWallet", re);
            return null;
        }
    }

    public WalletData createEthereumWallet(String name, String passwordInput) {
        try {
            return getWalletService().createEthereumWallet(name, passwordInput);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#createEthereumWallet", re);
            return null;
        }
    }

    /**
     * Returns the service's status code unchanged, or CODE_OTHER_ERROR (-100) if the binder call
     * throws.
     */
    public int deleteWalletByAddress(String address) {
        try {
            return getWalletService().deleteWalletByAddress(address);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#deleteWalletByAddress", re);
            return CODE_OTHER_ERROR;
        }
    }

    /**
     * Note the argument order: the new name comes first and the address second. The status code
     * comes from the service, or is -100 on binder failure.
     */
    public int updateWalletNameForAddress(String newName, String address) {
        try {
            return getWalletService().updateWalletNameForAddress(newName, address);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#updateEthereumWalletUserInfo", re);
            return CODE_OTHER_ERROR;
        }
    }
    
    public int updateWalletAvatarForAddress(String newAvatar, String address) {
        try {
            return getWalletService().updateWalletAvatarForAddress(newAvatar, address);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#updateEthereumWalletUserInfo", re);
            return CODE_OTHER_ERROR;
        }
    }
    
    /**
     * Here the address comes first, unlike the update methods above. The result is the service's
     * status code, or -100 on binder failure.
     */
    public int updateEthereumWalletPassword(String address, String oldPassword, String newPassword) {
        try {
            return getWalletService().updateEthereumWalletPassword(address, oldPassword, newPassword);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#updateEthereumWalletPassword", re);
            return CODE_OTHER_ERROR;
        }
    }

    /**
     * inputInfo and importType go to the service as given; the result is null when the binder call
     * fails.
     */
    public WalletData importEthereumWallet(String name, String password, String inputInfo, int importType) {
        try {
            return getWalletService().importEthereumWallet(name, password, inputInfo, importType);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#importEthereumWallet", re);
            return null;
        }
    }
    
    /**
     * A new delegate is created per request, so overlapping lookups each report to their own
     * listener. If the call throws, this method invokes neither callback, and the caller learns of
     * the failure only from the log.
     */
    public void getEthereumAccountBalanceByAddress(String accountAddress, OnETHBlanceGetListener listener) {
        try {
    		OnETHBlanceGetListenerDelegate delegate = new OnETHBlanceGetListenerDelegate(listener);
    		getWalletService().getEthereumAccountBalanceByAddress(accountAddress, delegate);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#getEthereumAccountBalanceByAddress", re);
        }
    }
    /**
     * Same pattern as the account lookup, with tokenAddress forwarded as well.
     */
    public void getEthereumTokenBalanceByAddress(String accountAddress, String tokenAddress, OnETHBlanceGetListener listener) {
        try {
    		OnETHBlanceGetListenerDelegate delegate = new OnETHBlanceGetListenerDelegate(listener);
    		getWalletService().getEthereumTokenBalanceByAddress(accountAddress, tokenAddress, delegate);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#getEthereumTokenBalanceByAddress", re);
        }
    }
    

    
    /**
     * @param sourceAddress 交易源
     * @param tokenAddress 代币源 为null时,交易源应是一个账户，代币源是一个ETH,currency=sourceAddress; 
	 * 若tokenAddress不为null, 交易源应是此代币
     * @param sourcePassword 密码
     * @param destinationAddress 目的地址 ETH and noneETH
     * @param amount 数额
     * @param gasPrice ETH gasPrice
     * @param gasLimit ETH gaslimit
     * @param remark 备注
     * @return result
     */
    public String ethereumSendTransfer(String sourceAddress,
    									String tokenAddress,
									   String sourcePassword,
									   String destinationAddress,
									   double amount, 
									   double gasPrice,
									   long gasLimit,
									   String remark) {
        try {
            // All eight arguments are forwarded in declaration order; amount and gasPrice stay
            // doubles. The service's result string is returned, or null on binder failure.
            return getWalletService().ethereumSendTransfer(sourceAddress,  tokenAddress, sourcePassword,  destinationAddress,  amount, gasPrice,  gasLimit,  remark);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#ethereumSendTransfer", re);
            return null;
        }
    }
    
    public String ethereumGetTransactionByHash(String transactionHash) {
        try {
            // Returns the service's string, or null when the binder call fails.
            return getWalletService().ethereumGetTransactionByHash(transactionHash);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#ethereumGetTransactionByHash", re);
            return null;
        }
    }

    /**
     * A binder failure yields null, not an empty list, so callers must check for both.
     */
    public List<WalletData> getAllWallets() {
        try {
            return getWalletService().getAllWallets();
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#getAllWallets", re);
            return null;
        }
    }
    
    public List<WalletData> getWalletsForChainType(String chainType) {
        try {
            return getWalletService().getWalletsForChainType(chainType);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#getWalletsForChainType", re);
            return null;
        }
    }
    
    public WalletData getWalletDataByAddress(String address) {
        try {
            return getWalletService().getWalletDataByAddress(address);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#getWalletDataByAddress", re);
            return null;
        }
    }
    
    /**
     * A failure here is only logged; the caller is not told whether the URL was applied.
     */
    public void setEthereumNetworkUrl(String url) {
        try {
            getWalletService().setEthereumNetworkUrl(url);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#setEthereumNetworkUrl", re);
        }
    }
    
    public String decryptMnemonics(String info, String password) {
        try {
            // Returns the service's result, or null on binder failure.
            return getWalletService().decryptMnemonics(info, password);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#getWalletDataByAddress", re);
            return null;
        }
    }
    
    public String decryptPrivateKey(String info, String password) {
        try {
            return getWalletService().decryptMnemonics(info, password);
        } catch (RemoteException re) {
            Log.e(TAG, "Error calling IWalletManager#getWalletDataByAddress", re);
            return null;
        }
    }
}
