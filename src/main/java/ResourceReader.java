/*
 * Loads binary tables from classpath resources into nested arrays, reading big-endian fields one
 * byte at a time through a DataInputStream. Each method reads a count first and then fills the
 * array that count sized. On any exception it prints the stack trace and returns null, so callers
 * must handle a null result. readIntGrid and readIntGridBuffered parse the same layout.
 */
import java.io.DataInputStream;

public final class ResourceReader
{
    /**
     * 读取short类型数据
     *
     * @param name 资源文件路径
     */
    public static final short[][] readShortTable(String name)
    {
        short table[][] = null;
        try
        {
            // The name is resolved through String's Class, so a name without a leading slash is
            // looked up relative to java/lang. A missing resource makes the first read throw,
            // which ends in a null return.
            DataInputStream is = new DataInputStream(new String().getClass().getResourceAsStream(name));
            // The row count is a big-endian unsigned 16-bit value: bytes 0x01 0x02 give 258 rows.
            table = new short[((is.readByte() & 0xff) << 8 | is.readByte() & 0xff)][];
            for (int i = 0; i < table.length; i++)
            {
                int index = 0;
                // Each row holds a length byte, two 16-bit values, a pair count n stored at index
                // 2, then n pairs of a 16-bit value and a byte. For n = 2 the length byte must be
                // 7; a shorter length throws and the method returns null.
                table[i] = new short[is.readByte() & 0xff];
                while (index < 2)
                {
                    table[i][index++] = (short) ((is.readByte() & 0xff) << 8 | is.readByte() & 0xff);
                }
                table[i][index++] = (short) (is.readByte() & 0xff);
                for (int j = 0; j < table[i][2]; j++)
                {
                    table[i][index++] = (short) ((is.readByte() & 0xff) << 8 | is.readByte() & 0xff);
                    table[i][index++] = (short) (is.readByte() & 0xff);
                }
            }
            // Prints every row to standard output before returning.
            for (int i = 0; i < table.length; i++)
            {
                for (int j = 0; j < table[i].length; j++)
                {
                    System.out.print(table[i][j] + "  ");
                }
                System.out.println();
            }
            is.close();
            System.gc();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return table;
    }

    /**
     * Function: readIntGrid
     *
     * @param name resource path
     */
    public static final int[][][] readIntGrid(String name)
    {
        int[][][] content = null;
        try
        {
            DataInputStream is = new DataInputStream(new String().getClass().getResourceAsStream(name));
            // Layout: a 16-bit outer count, a one-byte middle count, a 16-bit inner length, then
            // big-endian 32-bit values. The short cast makes an outer count of 0x8000 or more
            // negative, which throws NegativeArraySizeException and returns null.
            content = new int[(short) ((is.readByte() & 0xff) << 8 | is.readByte() & 0xff)][][];
            for (int i = 0; i < content.length; i++)
            {
                // The byte cast limits each middle count to 127; bytes 0x80 to 0xFF become
                // negative and fail the same way.
                content[i] = new int[(byte) (is.readByte() & 0xff)][];
                for (int j = 0; j < content[i].length; j++)
                {
                    content[i][j] = new int[(short) ((is.readByte() & 0xff) << 8 | is.readByte() & 0xff)];
                    for (int k = 0; k < content[i][j].length; k++)
                    {
                        // Four bytes combine big-endian: 00 00 01 2C gives 300.
                        content[i][j][k] = (is.readByte() & 0xff) << 24 | (is.readByte() & 0xff) << 16 | (is.readByte() & 0xff) << 8 | is.readByte() & 0xff;
                    }
                }
            }
            is.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return content;
    }


    /**
     * Function: readIntGridBuffered
     *
     * @param resourceName resource path
     */
    public static final int[][][] readIntGridBuffered(String resourceName)
    {
        int[][][] content = null;
        try
        {
            DataInputStream dis = new DataInputStream(new String().getClass().getResourceAsStream(resourceName));
            // Same layout and size limits as readIntGrid.
            content = new int[(short) ((dis.readByte() & 0xff) << 8 | dis.readByte() & 0xff)][][];
            for (int i = 0; i < content.length; i++)
            {
                content[i] = new int[(byte) (dis.readByte() & 0xff)][];
                for (int j = 0; j < content[i].length; j++)
                {
                    content[i][j] = new int[(short) ((dis.readByte() & 0xff) << 8 | dis.readByte() & 0xff)];

                    for (int k = 0; k < content[i][j].length; k++)
                    {
                        content[i][j][k] = (dis.readByte() & 0xff) << 24 | (dis.readByte() & 0xff) << 16 | (dis.readByte() & 0xff) << 8 | dis.readByte() & 0xff;
                    }
                }
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return content;
    }


    /**
     * Function: readIntArray
     *
     * @param name resource path
     */
    public static final int[] readIntArray(String name)
    {
        int[] content = null;
        try
        {
            DataInputStream is = new DataInputStream(new String().getClass().getResourceAsStream(name));

            // A single length byte cast to byte allows at most 127 entries, each a big-endian
            // 32-bit value.
            content = new int[(byte) (is.readByte() & 0xff)];
            for (int i = 0; i < content.length; i++)
            {
                content[i] = (is.readByte() & 0xff) << 24 | (is.readByte() & 0xff) << 16 | (is.readByte() & 0xff) << 8 | is.readByte() & 0xff;
            }

            is.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return content;
    }
}
