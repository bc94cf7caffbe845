parcelable android.content.pm.WalletData;
interface android.app.IOnETHBlanceGetListener;
