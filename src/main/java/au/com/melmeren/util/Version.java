/*
 * Holds a mutable major.minor.patch triple; equals, hashCode and toString all read the same three
 * ints, so instances with equal numbers compare equal, hash alike and print alike. The no-argument
 * constructor leaves 0.0.0 until the setters run.
 */
package au.com.melmeren.util;

import java.io.Serializable;

/**
 * A major.minor.patch version number.
 */
public final class Version implements Serializable
{
    private int major;
    private int minor;
    private int patch;

    public Version()
    {
    }

    public Version(int major, int minor, int patch)
    {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public int getMajor()
    {
        return major;
    }

    public void setMajor(int major)
    {
        this.major = major;
    }

    public int getMinor()
    {
        return minor;
    }

    public void setMinor(int minor)
    {
        this.minor = minor;
    }

    public int getPatch()
    {
        return patch;
    }

    public void setPatch(int patch)
    {
        this.patch = patch;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Version)) return false;
        Version version = (Version) o;
        return major == version.major && minor == version.minor && patch == version.patch;
    }

    @Override
    public int hashCode()
    {
        // Standard 31-multiplier combination: for 1.2.3 it gives 1, then 31*1+2=33, then
        // 31*33+3=1026.
        int result = major;
        result = 31 * result + minor;
        result = 31 * result + patch;
        return result;
    }

    @Override
    public String toString()
    {
        // Prints without padding, so minor 10 shows as 1.10.0.
        return major + "." + minor + "." + patch;
    }
}
