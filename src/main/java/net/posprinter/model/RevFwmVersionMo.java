/*
 * Holds a firmware version decoded from the whole reply with the platform default charset; a null
 * or empty reply throws NullPointerException.
 */
package net.posprinter.model;

public class RevFwmVersionMo extends IReceive
{
    public String version = "";

    @Override
    public void parseMsg(byte[] data)
    {
        if (data == null || data.length == 0)
        {
            throw new NullPointerException("data is null");
        }
        version = new String(data);
    }

    @Override
    public String toString()
    {
        return "FwmVersion printer:" + connectInfo + " version=" + version;
    }
}
