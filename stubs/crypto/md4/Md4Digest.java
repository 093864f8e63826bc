// Stand-in for the MD4 digest class the app imports: not the real library; only the members this app calls.
// It hands the work on to BouncyCastle's MD4Digest.
package crypto.md4;

import org.bouncycastle.crypto.digests.MD4Digest;

public class Md4Digest {
    /** Returns the 16-byte MD4 hash of data. */
    public byte[] digest(byte[] data) {
        MD4Digest md4 = new MD4Digest();
        md4.update(data, 0, data.length);
        byte[] out = new byte[md4.getDigestSize()];
        md4.doFinal(out, 0);
        return out;
    }
}
