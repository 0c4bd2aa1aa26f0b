/*
 * Turns a 4-byte printer status reply into boolean flags by testing single bits, and compares two
 * decoded statuses field by field. parseMsg stores the bytes first, and the private bit tests read
 * that stored array, so they only work after parseMsg has set it. isNormal starts true and any
 * fault bit clears it, while the cash box flag is reported separately and does not affect
 * isNormal. toString builds a readable summary from the flags and the connectInfo inherited from
 * IReceive.
 */
package net.posprinter.model;

public class RevStatusMo extends IReceive
{
    public boolean isNormal = true;

    public boolean isCoverOpen;

    public boolean isCutterError;

    public boolean isPaperNearEmpty;

    public boolean isOutOfPaper;

    public boolean isOtherError;

    public boolean isHeadOverheart;

    public boolean isCashBoxOpen;


    private byte[] status;

    private boolean cashBoxOpen()
    {
        // True when bit 0x4 of byte 0 is clear, so a zero bit here means the cash box is open.
        return (status[0] & 0x4) == 0;
    }

    private boolean coverOpen()
    {
        return (status[0] & 0x20) > 0;
    }

    private boolean cutterError()
    {
        return (status[1] & 0x8) > 0;
    }

    private boolean headOverheart()
    {
        return (status[1] & 0x40) > 0;
    }

    private boolean otherError()
    {
        return (status[1] & 0x20) > 0;
    }

    private boolean outOfPaper()
    {
        // Mask 0xc covers two bits of byte 2, and either one set counts as out of paper; mask 0x3
        // in paperNearEmpty works the same way for near empty.
        return (status[2] & 0xc) > 0;
    }

    private boolean paperNearEmpty()
    {
        return (status[2] & 0x3) > 0;
    }

    /**
     * Compares only the derived flags, not the raw bytes, so two replies that differ in untested
     * bits compare as equal.
     */
    public boolean isSame(RevStatusMo newStatus)
    {
        return isNormal == newStatus.isNormal
                && isCashBoxOpen == newStatus.isCashBoxOpen
                && isCoverOpen == newStatus.isCoverOpen
                && isCutterError == newStatus.isCutterError
                && isHeadOverheart == newStatus.isHeadOverheart
                && isOtherError == newStatus.isOtherError
                && isOutOfPaper == newStatus.isOutOfPaper
                && isPaperNearEmpty == newStatus.isPaperNearEmpty
                ;
    }

    /**
     * Flags are only ever set to true here and never cleared, so parsing a second reply into the
     * same object keeps any flags set by the first.
     */
    @Override
    public void parseMsg(byte[] status)
    {
        if (status.length != 4)
        {
            throw new RuntimeException("RevStatusMo data length is not 8");
        }
        this.status = status;

        // This check runs first and leaves isNormal true, so it never masks a fault found by the
        // checks after it.
        if (cashBoxOpen())
        {
            isNormal = true;
            isCashBoxOpen = true;
        }
        if (coverOpen())
        {
            isNormal = false;
            isCoverOpen = true;
        }
        if (cutterError())
        {
            isNormal = false;
            isCutterError = true;
        }
        if (paperNearEmpty())
        {
            isNormal = false;
            isPaperNearEmpty = true;
        }
        if (outOfPaper())
        {
            isNormal = false;
            isOutOfPaper = true;
        }
        if (otherError())
        {
            isNormal = false;
            isOtherError = true;
        }
        if (headOverheart())
        {
            isNormal = false;
            isHeadOverheart = true;
        }
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Printer:").append(connectInfo).append(" Status:");
        // When not normal, each set fault is appended with a leading space, e.g. "Status:
        // CoverOpen OutOfPaper", followed by the cash box state.
        if (isNormal)
        {
            builder.append("Ready");
        } else
        {
            if (isCoverOpen)
            {
                builder.append(" CoverOpen");
            }
            if (isCutterError)
            {
                builder.append(" CutterError");
            }
            if (isPaperNearEmpty)
            {
                builder.append(" PaperNearEmpty");
            }
            if (isOutOfPaper)
            {
                builder.append(" OutOfPaper");
            }
            if (isOtherError)
            {
                builder.append(" OtherError");
            }
            if (isHeadOverheart)
            {
                builder.append(" HeadOverheart");
            }
        }
        if (isCashBoxOpen)
        {
            builder.append(", Cash box: Open");
        } else
        {
            builder.append(", Cash box: Close");
        }
        return builder.toString();
    }
}
