/*
 * Defines hierarchical key derivation path strings and reports whether a given path is among those
 * accepted for mnemonics.
 */
package android.util;

import java.util.Arrays;

public class BrahmaConstants {

    public static final String BIP_ETH_PATH = "M/44H/60H/0H/0/0";
    public static final String BIP_BRM_PATH = "M/44H/60H/0H/0/1";
    public static final String BIP_BRM_OS_PATH = "M/44H/2048H/0H/0/0";

    /**
     * Only the Ethereum path is listed, so both BRM paths are reported as unsupported.
     */
    private static String[] mMnemonicPaths = new String[] {
            BIP_ETH_PATH,
    };

    public static boolean isMnemonicPathSupported(String chainPath){
        // Matching is exact and case-sensitive via equals, so "m/44H/60H/0H/0/0" fails; a null
        // argument returns false.
        if (Arrays.asList(mMnemonicPaths).contains(chainPath)) { return true; }

        return false;
    }
}
