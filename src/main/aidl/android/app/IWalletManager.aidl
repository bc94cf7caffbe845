package android.app;

import android.app.IOnETHBlanceGetListener;
import android.content.pm.WalletData;

/** Binder interface of the "wallet" system service; WalletManager is its client. */
interface IWalletManager {
    WalletData createDefaultETHWallet(String defaultName, String mnemonics, String passwordInput);
    List<WalletData> createWallet(String name, String passwordInput);
    WalletData createEthereumWallet(String name, String passwordInput);
    int deleteWalletByAddress(String address);
    int updateWalletNameForAddress(String newName, String address);
    int updateWalletAvatarForAddress(String newAvatar, String address);
    int updateEthereumWalletPassword(String address, String oldPassword, String newPassword);
    WalletData importEthereumWallet(String name, String password, String inputInfo, int importType);
    void getEthereumAccountBalanceByAddress(String accountAddress, IOnETHBlanceGetListener listener);
    void getEthereumTokenBalanceByAddress(String accountAddress, String tokenAddress, IOnETHBlanceGetListener listener);
    String ethereumSendTransfer(String sourceAddress, String tokenAddress, String sourcePassword,
            String destinationAddress, double amount, double gasPrice, long gasLimit, String remark);
    String ethereumGetTransactionByHash(String transactionHash);
    List<WalletData> getAllWallets();
    List<WalletData> getWalletsForChainType(String chainType);
    WalletData getWalletDataByAddress(String address);
    void setEthereumNetworkUrl(String url);
    String decryptMnemonics(String info, String password);
}
