/*
 * Keeps AES-encrypted event records in one file, encrypted with the entry of GlobalConfig's
 * keyBytes list that the header names. The constructor creates a fixed 32808-byte header. append
 * and readEvents load that header into the shared buffer under an exclusive file lock, and append
 * changes it and writes it back. Record bytes follow the header back to back. When keyBytes is
 * empty the constructor does nothing, and append and readEvents delete the file instead. hasSpace
 * and readCount read the count without taking the lock.
 */
package app.crypto.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import com.transsion.athena.entry.config.GlobalConfig;

import org.json.JSONObject;

/**
 * Encrypted event file. The header holds the record count (int at 0), the key index
 * (int at 4) and, from int slot 10 on, the cumulative end offset of each record;
 * the encrypted records follow the header.
 */
public class EventFileQueue {
    private File file;

    /**
     * Holds one header image: 10 int slots (40 bytes) followed by 8192 offset slots, which makes
     * 8192*4+40 = 32808 bytes, the length append and readEvents read and write.
     */
    private ByteBuffer buffer;

    public EventFileQueue(String path) {
        // Without keys, nothing is allocated and file and buffer stay null.
        if (GlobalConfig.getInstance()
                       .keyBytes.size() == 0)
            return;
        if (buffer == null) buffer = ByteBuffer.allocate(8192 * 4 + 10 * 4);
        file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
            }
        }
        RandomAccessFile raf = null;
        FileLock lock = null;
        FileChannel fileChannel = null;
        try {
         
            // Only a file shorter than 8192 bytes is initialised. A new empty file qualifies. Once
            // the 32808-byte header is on disk, later constructions leave the file and its records
            // alone.
            if (file.length() < 8192) {
                raf = new RandomAccessFile(file, "rw");
                fileChannel = raf.getChannel();
                lock = fileChannel.lock();
                buffer.putInt(0, 0);
                int pos = -1;
                if (GlobalConfig.getInstance()
                               .keyBytes.size() > 0)
                    pos = (int) (System.currentTimeMillis() % GlobalConfig.getInstance()
                                                                          .keyBytes.size());
                buffer.putInt(4, pos);
                // This fills every fourth offset slot with its own index. append writes each slot
                // before readEvents reads it, so these values are never used as offsets.
                for (int i = 0; i < 8192; i += 4) {
                    buffer.putInt((i + 10) * 4, i);
                }
                raf.seek(0);
                raf.write(buffer.array());
            }
        } catch (Exception e) {
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                }
            }
            if (fileChannel != null) {
                try {
                    fileChannel.close();
                } catch (IOException e) {
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
    }
    public void append(String record) {
        if(GlobalConfig.getInstance()
                       .keyBytes.size() == 0)
        {
			// With no keys, the last push time is zeroed and the file is deleted instead of
			// written.
			GlobalConfig.getInstance()
                    .setLastPushTime(0L);
            if(file != null)
            {
                file.delete();
            }
            return;
        }
        RandomAccessFile raf = null;
        FileLock lock = null;
        FileChannel fileChannel = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            fileChannel = raf.getChannel();
            lock = fileChannel.lock();
            raf.seek(0);
            // Loads the whole header into the shared buffer. The lock held from here to the
            // finally block keeps another process's append or readEvents from running between this
            // read and the write back.
            raf.read(buffer.array(), 0, 32808);
            byte[] key = null;
            int pos = buffer.getInt(4);
            if (GlobalConfig.getInstance()
                           .keyBytes.size() > 0)
                key = GlobalConfig.getInstance()
                                     .keyBytes.get(pos);
            if (key != null) {
                AesCipher aesCipher = new AesCipher(key);
                byte[] encrypted = aesCipher.encryptString(record);
                int count = buffer.getInt(0);
                int lastPos = 0;
                // Offsets are cumulative end positions. A first record of 48 bytes sets slot 10 to
                // 48 and lands at 32808. A second record of 32 bytes reads lastPos 48, sets slot
                // 11 to 80 and lands at 32856.
                if (count > 0) lastPos = buffer.getInt((count + 10 - 1) * 4);
                buffer.putInt(0, count + 1);
                buffer.putInt((count + 10) * 4, lastPos + encrypted.length);
                // The new count and end offset go back with the whole header before the record
                // bytes are written at 32808 plus lastPos.
                raf.seek(0);
                raf.write(buffer.array());
                raf.seek(32808 + lastPos);
                raf.write(encrypted, 0, encrypted.length);
            }

        } catch (Exception e) {
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                }
            }
            if (fileChannel != null) {
                try {
                    fileChannel.close();
                } catch (IOException e) {
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    public String readEvents() {
        StringBuilder sb = new StringBuilder();
        RandomAccessFile raf = null;
        FileLock lock = null;
        FileChannel fileChannel = null;
        if (GlobalConfig.getInstance()
                       .keyBytes.size() == 0)
        {   
            if(file != null)
            {
                file.delete();
            }
            return "";
        }
        try {
            raf = new RandomAccessFile(file, "rw");
            fileChannel = raf.getChannel();
            lock = fileChannel.lock();
            raf.seek(0);
            // After this read the file pointer sits at 32808, the start of the first record, so
            // the loop reads the records in order without seeking.
            raf.read(buffer.array(), 0, 32808);
            byte[] key = null;
            int pos = buffer.getInt(4);
            if (GlobalConfig.getInstance()
                           .keyBytes.size() > 0)
                key = GlobalConfig.getInstance()
                                     .keyBytes.get(pos);
            if (key != null) {
                AesCipher aesCipher = new AesCipher(key);
                int count = buffer.getInt(0);
                boolean isEmpty = true;
                for (int i = 0; i < count; i++) {
                    byte[] data = null;
                    if (i == 0) {
                        data = new byte[buffer.getInt((i + 10) * 4)];
                        raf.read(data, 0, data.length);
                    } else {
                        // A record's length is its end offset minus the previous one. The first
                        // record starts at 0, so its length is the value in slot 10.
                        data = new byte[buffer.getInt((i + 10) * 4) - buffer.getInt((i - 1 + 10) * 4)];
                        raf.read(data, 0, data.length);
                    }
                    // A record that fails to decrypt gives null here, which throws and sends
                    // control to the catch that deletes the file.
                    String record = new String(aesCipher.decryptBytes(data));
                    boolean isEvent = false;
                    try {
                        JSONObject obj = new JSONObject(record);
                        // Only JSON objects that carry both tid and event are returned, one per
                        // line with no trailing newline. Other records are skipped but stay in the
                        // file.
                        if (obj.has("tid") && obj.has("event"))
                            isEvent = true;
                    } catch (Exception e) {
                      
                    }
                    if (isEvent) {
                        if (!isEmpty) sb.append("\n");
                        sb.append(record);
                        isEmpty = false;
                    }
                }
                
            }

        } catch (Exception e) {
            // an unreadable file is discarded
            file.delete();
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                }
            }
            if (fileChannel != null) {
                try {
                    fileChannel.close();
                } catch (IOException e) {
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
        // Reading neither removes records nor resets the count.
        return sb.toString();
    }

    public boolean hasSpace() {
        boolean has = true;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            raf.seek(0);
            // The queue is full at 8192 records, one per offset slot. If the count can't be read,
            // the result stays true.
            has = raf.readInt() < 8192;
        } catch (Exception e) {
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
        return has;
    }

    public int readCount() {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            raf.seek(0);
            // Any failure to open or read the file returns 0.
            return raf.readInt();
        } catch (Exception e) {
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
        return 0;
    }
}
