/*
 * Parses a dotted major.minor.build string into three ints and leaves zeros where it cannot.
 */
package com.zalrodor.catchapp.models;

public class VersionNumber {
    public int major;
    public int minor;
    public int build;

    public VersionNumber(String ver) {
        if (ver == null)
            return;

        try {
            // Only exactly three tokens are used, so "1.2" leaves 0.0.0. "1.x.3" sets major to 1
            // before parsing fails, leaving minor and build at 0.
            String[] tokens = ver.split("\\.");
            if (tokens.length == 3) {
                this.major = Integer.parseInt(tokens[0]);
                this.minor = Integer.parseInt(tokens[1]);
                this.build = Integer.parseInt(tokens[2]);
            }
        }catch (Exception ignored){ }
    }

    /**
     * True for null or unparsable input, as well as for "0.0.0".
     */
    public boolean isDefault(){
        return (major==0) && (minor==0) && (build==0);
    }
}
