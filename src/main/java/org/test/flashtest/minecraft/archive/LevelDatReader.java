/*
 * Reads a little-endian NBT level data file into a map of display strings. readLevelInfo checks an
 * 8-byte header, decodes the root compound tag with the Flow NBT stream, and hands it to
 * fillLevelInfo. fillLevelInfo turns each recognised child tag into a formatted string stored
 * under the tag's own name. bytesToInt decodes the header's first four bytes. The caller's map is
 * the only output; it is cleared first, so it stays empty when the header is short or not one of
 * the accepted values.
 */
package org.test.flashtest.minecraft.archive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import com.flowpowered.nbt.ByteTag;
import com.flowpowered.nbt.CompoundTag;
import com.flowpowered.nbt.IntTag;
import com.flowpowered.nbt.LongTag;
import com.flowpowered.nbt.StringTag;
import com.flowpowered.nbt.Tag;
import com.flowpowered.nbt.stream.NBTInputStream;
import org.test.flashtest.util.ErrorLogger;

public class LevelDatReader {

    /**
     * level.dat파일을 읽어서 {@link HashMap}에 정보를 담는다.
     */
    public static void readLevelInfo(File f, HashMap<String, String> levelInfo) throws IOException {
        // Clearing first means a short file or an unknown header leaves the map empty instead of
        // holding a previous file's values.
        levelInfo.clear();
        // Accepted values for the header's first four bytes, compared after bytesToInt decodes
        // them big-endian.
        int levelDatVer[] = { 0x04000000, 0x03000000 };

        FileInputStream fis = new FileInputStream(f);
        CompoundTag levelTag = null;
        BufferedInputStream bis = new BufferedInputStream(fis);
        try {
            byte[] buff = new byte[8];
            // Parsing goes on only when read returns exactly 8 bytes. The last four header bytes
            // are consumed here and never inspected, so the NBT stream starts right after them.
            if (bis.read(buff) == 8) {
                byte[] data = new byte[4];
                System.arraycopy(buff, 0, data, 0, 4);
                int ver = bytesToInt(data);
                boolean exist = false;
                for (int val : levelDatVer) {
                    if (val == ver) {
                        exist = true;
                        break;
                    }
                }
                if (exist) {
                    // The false argument selects an uncompressed stream, and the tags are read
                    // little-endian even though the header was decoded big-endian.
                    NBTInputStream nbtInput = new NBTInputStream(bis, false, ByteOrder.LITTLE_ENDIAN);
                    // Assumes the root tag is a CompoundTag. Any other type throws ClassCastException
                    // after the stream is closed.
                    levelTag = (CompoundTag) nbtInput.readTag();

                    fillLevelInfo(levelTag, levelInfo);

                    // Prints every collected entry to standard output; the map itself is left
                    // unchanged.
                    Set<String> keys = levelInfo.keySet();
                    for (String key : keys) {
                        System.out.println(key + "= " + levelInfo.get(key));
                    }
                }
            }
        } finally {
            // The stream is closed even when parsing throws, and a failure to close is only
            // logged, so any parsing exception still reaches the caller.
            try {
                bis.close();
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Walks the root compound's children once and stores one entry for each recognised name. Each
     * branch casts to the tag type it expects, so a matching name that carries another tag type
     * throws ClassCastException out to the caller.
     */
    private static void fillLevelInfo(CompoundTag levelTag, HashMap<String, String> levelInfo) {
        for (Tag<?> tag : levelTag.getValue()) {
            String tagName = tag.getName();
            if (tagName.equals("GameType")) {
                // Values other than 0, 1 or 2 are stored as an empty string.
                String gameType = "";
                int val = ((IntTag) tag).getValue();
                if (val == 0) {
                    gameType = "Survival";
                } else if (val == 1) {
                    gameType = "Creative";
                } else if (val == 2) {
                    gameType = "Adventure";
                }
                levelInfo.put("GameType", gameType);
            } else if (tagName.equals("LastPlayed")) {
                long val = ((LongTag) tag).getValue().longValue();
                // Multiplying by 1000 turns the stored seconds into the milliseconds Date expects,
                // and the default-locale formatter renders the result.
                val *= 1000;
                Date date = new Date(val);
                DateFormat formatter = DateFormat.getInstance();
                levelInfo.put("LastPlayed", formatter.format(date));
            } else if (tagName.equals("LevelName")) {
                String val = ((StringTag) tag).getValue();
                levelInfo.put("LevelName", val);
            } else if (tagName.equals("Platform")) {
                int val = ((IntTag) tag).getValue();
                levelInfo.put("Platform", String.valueOf(val));
            } else if (tagName.equals("Player")) {
                // Player 태그는 무시한다.
            } else if (tagName.equals("RandomSeed")) {
                long val = ((LongTag) tag).getValue();
                levelInfo.put("RandomSeed", String.valueOf(val));
            } else if (tagName.equals("SizeOnDisk")) {
                long val = ((LongTag) tag).getValue();
                // Integer steps keep two decimals of megabytes, truncated. For example, 1,572,864
                // bytes becomes 1536, then 153600, then 150, which is shown as 1.5 MB.
                val = val / 1024;
                val = val * 100;
                val = val / 1024;
                levelInfo.put("SizeOnDisk", (val / 100.0f) + " MB");
            } else if (tagName.equals("SpawnX")) {
                int val = ((IntTag) tag).getValue();
                levelInfo.put("SpawnX", String.valueOf(val));
            } else if (tagName.equals("SpawnY")) {
                int val = ((IntTag) tag).getValue();
                levelInfo.put("SpawnY", String.valueOf(val));
            } else if (tagName.equals("SpawnZ")) {
                int val = ((IntTag) tag).getValue();
                levelInfo.put("SpawnZ", String.valueOf(val));
            } else if (tagName.equals("StorageVersion")) {
                int val = ((IntTag) tag).getValue();
                levelInfo.put("StorageVersion", String.valueOf(val));
            } else if (tagName.equals("Time")) {
                long val = ((LongTag) tag).getValue();
                levelInfo.put("Time", String.valueOf(val));
            } else if (tagName.equals("dayCycleStopTime")) {
                long val = ((LongTag) tag).getValue();
                levelInfo.put("dayCycleStopTime", String.valueOf(val));
            } else if (tagName.equals("spawnMobs")) {
                byte val = ((ByteTag) tag).getValue();
                // Any non-zero byte is reported as true.
                levelInfo.put("spawnMobs", String.valueOf(val != 0 ? true : false));
            } else if (tagName.equals("Dimension")) {
                int val = ((IntTag) tag).getValue();
                levelInfo.put("Dimension", String.valueOf(val));
            } else if (tagName.equals("Generator")) {
                int val = ((IntTag) tag).getValue();
                levelInfo.put("Generator", String.valueOf(val));
            } else {
                // Names without a branch are only printed and never stored.
                System.out.println("Unhandled level tag: " + tagName + ":" + tag);
            }
        }
    }

    /**
     * byte[]에서 int로 변환.
     */
    public static int bytesToInt(byte[] b) {
        // Decodes big-endian, with b[0] as the most significant byte, so {0x00, 0x00, 0x01, 0x02}
        // gives 258. The array needs at least four elements.
        int offset = 0;
        return ((b[0 + offset] & 0xff) << 24) + ((b[1 + offset] & 0xff) << 16) + ((b[2 + offset] & 0xff) << 8) + ((b[3 + offset] & 0xff) << 0);
    }
}
