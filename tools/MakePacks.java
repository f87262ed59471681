import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: makes one pack for each folder NAME.pak under the source folder, in the layout
 * PackReader reads: total size, header size and file count as 4-byte big-endian ints, then for
 * each file its 4-byte size, its name and '\r', then the files' bytes in that order. Files go in
 * as they are, but for a .map file, which is written as text (see README) and packed in the
 * binary layout RpgEngine.loadMap reads.
 *
 * Usage: java tools/MakePacks.java SOURCE_FOLDER OUTPUT_FOLDER
 */
public class MakePacks
{
    public static void main(String[] args) throws Exception
    {
        File out = new File(args[1]);
        out.mkdirs();
        for (File dir : new File(args[0]).listFiles())
        {
            if (!dir.isDirectory() || !dir.getName().endsWith(".pak"))
                continue;
            File[] files = dir.listFiles();
            Arrays.sort(files);
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (File f : files)
            {
                byte[] bytes = Files.readAllBytes(f.toPath());
                if (f.getName().endsWith(".map"))
                    bytes = mapBytes(new String(bytes, "UTF-8"));
                // PackReader keeps each size in a short.
                if (bytes.length > Short.MAX_VALUE)
                    throw new IllegalArgumentException(f + " is over " + Short.MAX_VALUE + " bytes");
                writeInt(header, bytes.length);
                header.write(f.getName().getBytes("US-ASCII"));
                header.write('\r');
                body.write(bytes);
            }
            ByteArrayOutputStream pack = new ByteArrayOutputStream();
            writeInt(pack, 12 + header.size() + body.size());
            writeInt(pack, header.size());
            writeInt(pack, files.length);
            header.writeTo(pack);
            body.writeTo(pack);
            try (FileOutputStream fos = new FileOutputStream(new File(out, dir.getName())))
            {
                pack.writeTo(fos);
            }
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int v)
    {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /**
     * Text map: a line "tileWidth tileHeight", the rows of layer 0, a blank line, the rows of layer
     * 1, a blank line, then one line "column row script" for each cell that runs a script. A
     * negative cell can't be walked through; its tile is the absolute value, 0 is none.
     */
    static byte[] mapBytes(String text)
    {
        String[] parts = text.trim().split("\\r?\\n\\s*\\r?\\n");
        String[] head = parts[0].split("\\r?\\n", 2);
        String[][] layers = { head[1].trim().split("\\r?\\n"), parts[1].trim().split("\\r?\\n") };
        String[] tile = head[0].trim().split("\\s+");
        int rows = layers[0].length;
        int cols = layers[0][0].trim().split("\\s+").length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cols);
        out.write(rows);
        out.write(Integer.parseInt(tile[0]));
        out.write(Integer.parseInt(tile[1]));
        String[][][] cells = new String[2][rows][];
        for (int layer = 0; layer < 2; layer++)
            for (int r = 0; r < rows; r++)
                cells[layer][r] = layers[layer][r].trim().split("\\s+");
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                for (int layer = 0; layer < 2; layer++)
                    out.write(Integer.parseInt(cells[layer][r][c]));
        String[] scripts = parts.length > 2 ? parts[2].trim().split("\\r?\\n") : new String[0];
        out.write(scripts.length);
        for (String line : scripts)
        {
            String[] s = line.trim().split("\\s+");
            int pos = Integer.parseInt(s[1]) * cols + Integer.parseInt(s[0]);
            out.write(pos >> 8);
            out.write(pos);
            out.write(s[2].length());
            out.write(s[2].getBytes(), 0, s[2].length());
        }
        return out.toByteArray();
    }
}
