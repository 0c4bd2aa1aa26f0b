/*
 * Parses a media-info reply into a media type and a search length, both read from fixed byte
 * offsets; replies shorter than 16 bytes throw.
 */
package net.posprinter.model;

import net.posprinter.util.ByteUtils;

public class MediaInfo extends IReceive
{
    public int mediaType;
    public int searchLength;

    @Override
    public void parseMsg(byte[] data)
    {
        if (data.length < (8 + 8))
        {
            throw new RuntimeException("data error:" + ByteUtils.toHexString(data));
        }
        mediaType = data[8];
        // Little-endian 16-bit value from bytes 10 and 11, e.g. 0x10, 0x01 gives 16 + 256 = 272.
        searchLength = (data[10] & 0xff) + (data[11] & 0xff) * 256;
    }

    @Override
    public String toString()
    {
        return "MediaInfo{" +
                "mediaType=" + mediaType +
                ", searchLength=" + searchLength +
                '}';
    }
}
