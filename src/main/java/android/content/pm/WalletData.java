/*
 * Carries a wallet's metadata and key material across the binder calls made by WalletManager. The
 * Parcel holds no field names, so writeToParcel and the private Parcel constructor must handle the
 * fields in the same order and with the same types. CREATOR is the hook the framework uses to
 * rebuild instances.
 */
package android.content.pm;

import android.os.Parcel;
import android.os.Parcelable;

public class WalletData implements Parcelable {
	public long createTime;
	public long lastUpdateTime;
	public String name;
	public String avatar;
	public boolean isDefault;
	
	public String keyPath;
	public String address;
	
	public String keyStore;
	public String privateKeyStr;
	public String mnemonicStr;
	
	public WalletData() {
		
	}
	
	/**
	 * Copies field by field; sou must not be null. The Strings are shared, which is harmless
	 * because they are immutable.
	 */
	public WalletData(WalletData sou) {
		createTime = sou.createTime;
		lastUpdateTime = sou.lastUpdateTime;
		name = sou.name;
		avatar = sou.avatar;
		isDefault = sou.isDefault;
		
		keyPath = sou.keyPath;
		address = sou.address;
		
		keyStore = sou.keyStore;
		privateKeyStr = sou.privateKeyStr;
		mnemonicStr = sou.mnemonicStr;
	}
	
	@Override
	public int describeContents() {
		// Zero signals that no file descriptors are among the written fields.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(createTime);
		dest.writeLong(lastUpdateTime);
		dest.writeString(name);
		dest.writeString(avatar);
		dest.writeBoolean(isDefault);
		
		dest.writeString(keyPath);
		dest.writeString(address);

		dest.writeString(keyStore);
		dest.writeString(privateKeyStr);
		dest.writeString(mnemonicStr);
	}
	
	/**
	 * newArray lets the framework allocate typed arrays when it unparcels arrays of WalletData.
	 */
	public static final Parcelable.Creator<WalletData> CREATOR = new Parcelable.Creator<WalletData>() {
        public WalletData createFromParcel(Parcel source) {
            return new WalletData(source);
        }
        public WalletData[] newArray(int size) {
            return new WalletData[size];
        }
    };
    
    /**
     * Reads in exactly the order of writeToParcel. A new field must be added at the same position
     * in both methods, or every later field is misread.
     */
    private WalletData(Parcel source) {
        createTime = source.readLong();
        lastUpdateTime = source.readLong();
        name = source.readString();
        avatar = source.readString();
        isDefault = source.readBoolean();
        keyPath = source.readString();
        address = source.readString();
        keyStore = source.readString();
        privateKeyStr = source.readString();
        mnemonicStr = source.readString();
    }
}
