/*
 * Wraps an integer id, and equality and hashing use that id alone. The string constructor parses
 * the text before the first "/", so "22/1280x720" gives 22, and a non-numeric prefix throws
 * NumberFormatException.
 */
package amo.utils;

public class Format {

    protected int mId;

    public Format(String id)
    {
        mId = Integer.parseInt(id.split("/")[0]);
    }

    public Format(int id)
    {
        mId = id;
    }

    public int getId() { return mId; }

    @Override
    public boolean equals(Object object)
    {
        if (object instanceof Format)
        {
            Format format = (Format) object;
            return format.mId == mId;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return mId;
    }
}
