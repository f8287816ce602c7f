/*
 * Plain value holder for a server's two ids, name, IP address and certificate string, with
 * null-tolerant equality and hashing over all five fields. toString joins the field values with
 * fixed text segments from a static array. That array is built once at class load by passing each
 * entry through two character-transforming helpers.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.annotations.dle_extender.ClassExtended;

@ClassExtended
public class StandbyDomainServerMataData {
    private CPUUID mds;
    private String name;
    private CPUUID hostCkp;
    private String ipAddress;
    private String cnCaCertificate;

    /**
     * Gets mds.
     *
     * @return the mds
     */
    public CPUUID getMds() {
        return mds;
    }

    /**
     * Sets mds.
     *
     * @param mds the mds
     */
    public void setMds(CPUUID mds) {
        this.mds = mds;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets hostCkp.
     *
     * @return the hostCkp
     */
    public CPUUID getHostCkp() {
        return hostCkp;
    }

    /**
     * Sets hostCkp.
     *
     * @param hostCkp the hostCkp
     */
    public void setHostCkp(CPUUID hostCkp) {
        this.hostCkp = hostCkp;
    }
    /**
     * Gets cnCaCertificate.
     *
     * @return the cnCaCertificate
     */
    public String getCnCaCertificate() {
        return cnCaCertificate;
    }

    /**
     * Sets cnCaCertificate.
     *
     * @param cnCaCertificate the cnCaCertificate
     */
    public void setCnCaCertificate(String cnCaCertificate) {
        this.cnCaCertificate = cnCaCertificate;
    }

    /**
     * Gets ipAddress.
     *
     * @return the ipAddress
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Sets ipAddress.
     *
     * @param ipAddress the ipAddress
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass comparison rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        StandbyDomainServerMataData that = (StandbyDomainServerMataData) o;

        if (mds != null ? !mds.equals(that.mds) : that.mds != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (hostCkp != null ? !hostCkp.equals(that.hostCkp) : that.hostCkp != null) return false;
        if (ipAddress != null ? !ipAddress.equals(that.ipAddress) : that.ipAddress != null) return false;
        // The last field's result is returned directly; a null certificate equals only another
        // null certificate.
        return cnCaCertificate != null ? cnCaCertificate.equals(that.cnCaCertificate) : that.cnCaCertificate == null;

    }

    @Override
    public int hashCode() {
        // Same 31-multiplier fold as the other entities here, but with no superclass part, so
        // all-null fields hash to 0.
        int result = mds != null ? mds.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (hostCkp != null ? hostCkp.hashCode() : 0);
        result = 31 * result + (ipAddress != null ? ipAddress.hashCode() : 0);
        result = 31 * result + (cnCaCertificate != null ? cnCaCertificate.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Segments are used in the index order 0, 4, 2, 3, 1, between the field values. Quotes
        // follow name, ipAddress and cnCaCertificate, and a closing brace ends the text. If
        // entries in parts are edited, this index order must still line up.
        final StringBuilder sb = new StringBuilder(parts[0]);
        sb.append(mds).append(parts[4])
                .append(name).append('\'').append(parts[2])
                .append(hostCkp).append(parts[3])
                .append(ipAddress).append('\'').append(parts[1])
                .append(cnCaCertificate).append('\'')
                .append('}');
        return sb.toString();
    }

    /**
     * Initialized at class load, before any toString call can run. Each entry goes String to char
     * array through one helper, then back to String through the other.
     */
    private static final String[] parts = {
            toChars(toChars("")),
            toChars(toChars("")),
            toChars(toChars("")),
            toChars(toChars("")),
            toChars(toChars(""))
    };

    /**
     * Only a one-character input is altered, by XOR with 0x21; an input of any other length comes
     * back as its plain character array.
     */
    private static char[] toChars(String str) {
        final char[] buf = str.toCharArray();
        if (buf.length == 1) {
            buf[0] ^= 0x21;
        }
        return buf;

    }

    // XORs each char with a key cycling through five values
    private static String toChars(char[] buf) {
        // The key depends on the position modulo 5; for example, index 7 gives 7 % 5 = 2 and so
        // key 42. Because XOR undoes itself, running the same array through twice restores the
        // input.
        for (int i = 0, len = buf.length; i < len; i++) {
            char value = buf[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 33;
                    break;
            }
            buf[i] = (char) (value ^ key);
        }
        // intern returns the pooled canonical instance, so equal segments share one String object.
        return new String(buf).intern();
    }

}
