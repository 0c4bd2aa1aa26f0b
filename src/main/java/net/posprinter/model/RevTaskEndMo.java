/*
 * Decodes a task-end reply of exactly 8 bytes into a task id, read as a long from offset 0 by
 * ByteUtils.readLong; any other length throws.
 */
package net.posprinter.model;

import net.posprinter.util.ByteUtils;

public class RevTaskEndMo extends IReceive
{
    public long taskId;


    @Override
    public void parseMsg(byte[] data)
    {
        if (data.length != 8)
        {
            throw new RuntimeException("RevTaskStartMo data length is not 8");
        }
        taskId = ByteUtils.readLong(data, 0);
    }

    public String toString()
    {
        return "TaskEnd printer:" + connectInfo + " taskId=" + taskId;
    }
}
